package com.ixmetra.app.core.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

/**
 * App theme: Material3 in the BirdColors palette. The density's font scale is multiplied by
 * fontScale, so every sp text grows with the 字号 setting ("large" 1.2, "xlarge" 1.4).
 */
@Composable
fun BirdTalkTheme(fontScale: Float = 1f, content: @Composable () -> Unit) {
    val colors = lightColorScheme(
        primary = BirdColors.primary,
        onPrimary = Color.White,
        primaryContainer = BirdColors.primaryContainer,
        onPrimaryContainer = BirdColors.onPrimaryContainer,
        secondaryContainer = BirdColors.secondaryContainer,
        onSecondaryContainer = BirdColors.onSecondaryContainer,
        tertiary = BirdColors.tertiary,
        tertiaryContainer = BirdColors.tertiaryContainer,
        onTertiaryContainer = BirdColors.onTertiaryContainer,
        background = BirdColors.bg,
        onBackground = BirdColors.ink,
        surface = BirdColors.bg,
        onSurface = BirdColors.onSurface,
        surfaceVariant = BirdColors.surfaceVariant,
        onSurfaceVariant = BirdColors.onSurfaceVariant,
        surfaceContainerLow = BirdColors.surfaceContainerLow,
        surfaceContainer = BirdColors.surfaceContainer,
        surfaceContainerHigh = BirdColors.surfaceContainerHigh,
        surfaceContainerHighest = BirdColors.surfaceContainerHighest,
        outline = BirdColors.outline,
        outlineVariant = BirdColors.outlineVariant,
        error = BirdColors.error,
        inverseSurface = BirdColors.inverseSurface,
        inverseOnSurface = BirdColors.inverseOnSurface,
        surfaceTint = BirdColors.surfaceTint,
    )
    MaterialTheme(colorScheme = colors) {
        val density = LocalDensity.current
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, density.fontScale * fontScale),
            content = content,
        )
    }
}

/** Text styles of the sentence library. */
object BirdTypography {
    val textLead = TextStyle(fontSize = 15.sp, lineHeight = 22.sp)
    val labelCaps = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp)
    val body = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
    val textStandard = TextStyle(fontSize = 16.sp, lineHeight = 24.sp)
}

/** Soft teal glow for card shadows (ambient and spot colour). */
val cardGlow = BirdColors.tealBtn.copy(alpha = 0.25f)
