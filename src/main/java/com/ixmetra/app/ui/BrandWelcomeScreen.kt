/*
 * Draws a full-screen welcome page on the brand container colour, with a round logo badge, the app
 * name, a tagline, a version line and a start button. Two equally weighted spacers, one above the
 * logo and one below the version line, share the leftover height. This keeps the logo and text
 * block vertically centred in the space above the button. The button is the only control, and it
 * calls onStart.
 */
package com.ixmetra.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixmetra.app.R
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.PrimaryButton

@Composable fun BrandWelcomeScreen(onStart: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(BirdColors.primaryContainer),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        // The 132 dp circle of 15% white sits behind a 96 dp logo, so it shows as an 18 dp ring on
        // each side: (132 − 96) / 2.
        Box(
            Modifier.size(132.dp).clip(CircleShape).background(Color.White.copy(alpha = .15f)),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.brand_logo),
                contentDescription = "八哥学舌",
                modifier = Modifier.size(96.dp),
                contentScale = ContentScale.Fit,
            )
        }
        Spacer(Modifier.height(22.dp))
        Text("八哥学舌", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        Text("让爱鸟开口说话，建立深厚羁绊。", color = BirdColors.onPrimaryContainer, fontSize = 16.sp)
        Spacer(Modifier.height(10.dp))
        // The version text is a fixed literal and is not read from build data.
        Text("v 2.1.0 · 八哥学舌团队", color = BirdColors.primaryFixedDim, fontSize = 13.sp)
        Spacer(Modifier.weight(1f))
        // The horizontal padding keeps the full-width button 24 dp from each side edge, and the 48
        // dp spacer below keeps it off the bottom edge.
        PrimaryButton("开始使用", onStart, Modifier.fillMaxWidth().padding(horizontal = 24.dp))
        Spacer(Modifier.height(48.dp))
    }
}
