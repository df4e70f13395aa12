/*
 * Renders a scrolling upgrade screen whose texts and controls switch on a single unlocked flag,
 * read from stored settings through the container held by the App application object. On entry,
 * two launched effects run side by side: one checks whether an unlock token is stored, and the
 * other ticks a local countdown once per second. While locked, the card shows a price block and
 * the countdown above the perk list, and the purchase button is active. Once unlocked, those
 * blocks are hidden, the button is disabled, and the headings and back label change. Leaving
 * always goes through the caller's onBack.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.App
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.PrimaryButton
import com.ixmetra.app.core.ui.toast
import kotlinx.coroutines.delay

/**
 * Fixed perk entries shown the same way in both states; each supplies an icon, a bold title and a
 * softer description line, rendered in list order.
 */
private val PERKS = listOf(
    Perk(Icons.Filled.Pets, "无限制添加鸟宝", "管理无限数量的鸟类档案"),
    Perk(Icons.Filled.CloudDone, "云端数据备份", "训练记录与档案永久保存"),
    Perk(Icons.Filled.SmartToy, "AI 专属顾问", "随时获取个性化训练建议"),
    Perk(Icons.Filled.Psychology, "高级训练模式", "解锁更多复杂的行为训练课程"),
)

@Composable
fun ProUnlockScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The cast requires the application class to be App; any other application context would throw
    // ClassCastException here.
    val container = (ctx.applicationContext as App).container

    // Starts false, so the first frames always show the locked layout until the effect below has
    // read the settings.
    var unlocked by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Any non-null value stored under the unlock token key counts as unlocked, and the token's
        // content is not inspected. The read happens once per entry into composition, so a token
        // written while this screen stays open is not picked up.
        unlocked = container.settings.snapshot()[SettingsKeys.UNLOCK_TOKEN] != null
    }

    // 24h countdown
    var secondsLeft by remember { mutableStateOf(60 * 60 * 24 - 1) }
    // Keyed on Unit, the loop starts once per entry and is cancelled when the screen leaves
    // composition. Because secondsLeft lives in remember, coming back to the screen starts again
    // from the full value.
    LaunchedEffect(Unit) {
        // The loop stops when the value reaches zero, so it never goes negative and the display
        // then holds at 00:00:00.
        while (secondsLeft > 0) { delay(1000); secondsLeft -= 1 }
    }
    // Splits the remaining seconds into hours, minutes and seconds. For the start value 86399 this
    // gives 23, 59, 59, and for 3725 it gives 1, 2, 5.
    val hh = secondsLeft / 3600
    val mm = (secondsLeft % 3600) / 60
    val ss = secondsLeft % 60
    // Each %02d zero-pads its field to two digits, so 3725 seconds shows as 01:02:05; the
    // formatting uses the default locale.
    val countdown = String.format("%02d:%02d:%02d", hh, mm, ss)

    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        // The padding comes after verticalScroll, so the 20dp bottom gap is part of the scrolled
        // content rather than a fixed margin.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // hero
            Column(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 32.dp, bottomEnd = 32.dp))
                .background(Brush.verticalGradient(listOf(BirdColors.primaryContainer, BirdColors.tiffany)))
                .padding(horizontal = 24.dp).padding(top = 84.dp, bottom = 56.dp)) {
                // top badge
                Box(Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.2f))
                    .padding(horizontal = 14.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
                    // The badge and the two lines below pick their text from the same flag, so all
                    // three change together once the token check completes.
                    Text(if (unlocked) "正式版权益" else "试用期即将结束",
                        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                Spacer(Modifier.height(14.dp))
                Text(if (unlocked) "正式版权益" else "解锁专业版",
                    color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(if (unlocked) "您已解锁全部高级功能，感谢支持" else "永久解锁所有高级功能",
                    color = Color.White.copy(alpha = 0.9f), fontSize = 16.sp)
            }

            // single rounded card holding the price block and all perk rows,
            // pulled up to overlap the hero
            Column(Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .offset(y = (-28).dp)
                .clip(RoundedCornerShape(24.dp))
                .background(BirdColors.cardBg)
                .shadow(8.dp, RoundedCornerShape(24.dp))
                .padding(20.dp)) {
                // The price row and countdown pill exist only while locked, so the card gets
                // shorter once unlocked. The perk rows and the button below render in both states.
                if (!unlocked) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Bottom) {
                        Text("¥", color = BirdColors.ink, fontSize = 22.sp,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
                        Text("128", color = BirdColors.ink, fontSize = 48.sp, fontWeight = FontWeight.Bold)
                        Text("/ 永久", color = BirdColors.inkSoft, fontSize = 16.sp,
                            modifier = Modifier.padding(start = 6.dp, bottom = 10.dp))
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top) {
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .background(Color(0xFFFFDAD6).copy(alpha = 0.5f))
                                .padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Icon(Icons.Filled.Timer, null, modifier = Modifier.size(18.dp), tint = Color(0xFFBA1A1A))
                            Spacer(Modifier.width(6.dp))
                            // Reading countdown here makes this text recompose on every one-second
                            // tick while the screen is locked.
                            Text("优惠倒计时 $countdown", color = Color(0xFF93000A),
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Spacer(Modifier.height(20.dp))
                }
                // One row per PERKS entry: a tinted circular icon badge followed by the title and
                // description.
                PERKS.forEach { p ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
                        Box(Modifier.size(32.dp).clip(RoundedCornerShape(50))
                            .background(BirdColors.primaryContainer.copy(alpha = 0.2f)),
                            contentAlignment = Alignment.Center) {
                            Icon(p.icon, null, modifier = Modifier.size(18.dp), tint = BirdColors.tealBtn)
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text column the width left after the icon and
                        // spacer, so a long description wraps instead of pushing past the card
                        // edge.
                        Column(Modifier.weight(1f)) {
                            Text(p.title, color = BirdColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(2.dp))
                            Text(p.desc, color = BirdColors.inkSoft, fontSize = 13.sp)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // The button is disabled once unlocked, and the onClick check also guards against
                // showing the toast then. While locked, a press only shows a toast and changes no
                // state.
                PrimaryButton(
                    text = if (unlocked) "已解锁" else "立即解锁永久专业版",
                    onClick = { if (!unlocked) ctx.toast("支付功能上线中，敬请期待") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !unlocked,
                )
                Spacer(Modifier.height(16.dp))
                // Two static label groups centred under the button with a 24dp gap between them;
                // neither reacts to input.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.VerifiedUser, null, modifier = Modifier.size(16.dp), tint = BirdColors.grayBlue)
                        Spacer(Modifier.width(4.dp))
                        Text("安全支付", color = BirdColors.grayBlue, fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(24.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.AllInclusive, null, modifier = Modifier.size(16.dp), tint = BirdColors.grayBlue)
                        Spacer(Modifier.width(4.dp))
                        Text("一次性购买", color = BirdColors.grayBlue, fontSize = 12.sp)
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            // Calls onBack in both states, so the caller decides where to go; only the label
            // differs between locked and unlocked.
            OutlinedButton(onClick = onBack,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(56.dp),
                shape = RoundedCornerShape(50)) {
                Text(if (unlocked) "返回" else "继续使用基础免费版 (功能受限)",
                    color = BirdColors.tealInk, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center)
            }
        }
    }
}
