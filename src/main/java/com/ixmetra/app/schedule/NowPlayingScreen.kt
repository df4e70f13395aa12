/*
 * Renders the playback screen from values collected out of PlaybackState: the current sentence,
 * its index and total, and the paused and playing flags. The three transport buttons do not change
 * playback state here; each one sends a broadcast through sendControl to PlaybackControlReceiver,
 * and the screen redraws once the state flows change. The volume slider is the exception, because
 * it writes straight to the system music stream through AudioManager. RippleBackground and
 * Waveform are decorative infinite animations; the waveform drops to a still, lowered shape
 * whenever paused is true.
 */
package com.ixmetra.app.schedule

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.SmallGhost
import kotlin.math.roundToInt
import kotlin.math.sin

// ============ 播放中 ============
@Composable
fun NowPlayingScreen(onBack: () -> Unit, onOpenSchedule: () -> Unit) {
    val context = LocalContext.current
    // Each collectAsState subscription recomposes this screen when its PlaybackState value
    // changes, so the text, icons and waveform below follow the playback state without any local
    // copies.
    val playing by PlaybackState.playing.collectAsState()
    val sentence by PlaybackState.currentSentence.collectAsState()
    val paused by PlaybackState.paused.collectAsState()
    val sentenceIndex by PlaybackState.sentenceIndex.collectAsState()
    val sentenceTotal by PlaybackState.sentenceTotal.collectAsState()

    // The system service lookup is not wrapped in remember, so it runs on every recomposition; the
    // two remembered values below read from it only on first composition.
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Clamped to at least 1 so the slider range 0..maxVol is never empty; a device reporting 0
    // would still get a 0f..1f range.
    val maxVol = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1) }
    // Seeded once from the current music volume; afterwards this value changes only through the
    // slider's onValueChange below.
    val volume = remember { mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()) }

    Box(modifier = Modifier.fillMaxSize().background(BirdColors.bg), contentAlignment = Alignment.TopStart) {
        // Declared before the Column, so the Box stacks it underneath all the foreground content.
        RippleBackground()
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(44.dp))
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(BirdColors.surfaceContainerHigh)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(24.dp).background(BirdColors.secondaryContainer, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Pets, null, modifier = Modifier.size(14.dp), tint = BirdColors.onSecondaryContainer)
                }
                Spacer(Modifier.width(8.dp))
                Text("正在教小绿说话", color = BirdColors.inkSoft, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(36.dp))
            Text(
                text = "“${sentence.ifEmpty { "你好，小绿！" }}”",
                color = BirdColors.ink,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "句子 ${(sentenceIndex + 1).coerceAtLeast(1)} / ${if (sentenceTotal > 0) sentenceTotal else 5} • 基础问候",
                color = BirdColors.inkSoft,
                fontSize = 16.sp,
            )

            Spacer(Modifier.height(28.dp))
            Waveform(paused = paused)
            // Weighted spacer soaks up the column's leftover height so the content above stays
            // pinned to the top.
            Spacer(Modifier.weight(1f))
        }

        // 底部控制面板
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .shadow(8.dp, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(BirdColors.cardBg)
                .padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("0:45", color = BirdColors.inkSoft, fontSize = 12.sp)
                Text("1:20", color = BirdColors.inkSoft, fontSize = 12.sp)
            }
            Spacer(Modifier.height(6.dp))
            Box(modifier = Modifier.fillMaxWidth().height(12.dp).clip(CircleShape).background(BirdColors.surfaceContainerHigh), contentAlignment = Alignment.TopStart) {
                Box(modifier = Modifier.fillMaxWidth(0.55f).fillMaxHeight().clip(CircleShape).background(BirdColors.tealBtn))
            }

            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
                RoundBtn(diameter = 48.dp, bg = BirdColors.surfaceContainerHigh, icon = Icons.Filled.SkipPrevious, iconSize = 28.dp, highlighted = false) {
                    // Each button only sends a broadcast action; the screen's visible state
                    // changes only after PlaybackState emits new values.
                    sendControl(context, PlaybackControlReceiver.ACTION_PREV)
                }
                // The icon shows the action a tap will take: PlayArrow while paused, Pause while
                // playing.
                RoundBtn(diameter = 80.dp, bg = BirdColors.tealBtn, icon = if (paused) Icons.Filled.PlayArrow else Icons.Filled.Pause, iconSize = 40.dp, highlighted = true) {
                    sendControl(context, PlaybackControlReceiver.ACTION_TOGGLE_PAUSE)
                }
                RoundBtn(diameter = 48.dp, bg = BirdColors.surfaceContainerHigh, icon = Icons.Filled.SkipNext, iconSize = 28.dp, highlighted = false) {
                    sendControl(context, PlaybackControlReceiver.ACTION_NEXT)
                }
            }

            Spacer(Modifier.height(12.dp))
            // The settings button is handed onOpenSchedule from the caller, so where it navigates
            // is decided outside this screen.
            SmallGhost("播放设置", onOpenSchedule, Modifier.fillMaxWidth())

            Spacer(Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.VolumeDown, contentDescription = "调小音量", modifier = Modifier.size(20.dp), tint = BirdColors.inkSoft)
                // steps = 0 makes the slider continuous, so on each drag event the float is
                // rounded to the nearest stream step before it is applied; 7.6 becomes volume 8.
                // Flags 0 sets the volume without showing the system volume UI or playing a sound.
                Slider(
                    value = volume.floatValue,
                    onValueChange = {
                        volume.floatValue = it
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, it.roundToInt(), 0)
                    },
                    valueRange = 0f..maxVol.toFloat(),
                    steps = 0,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = BirdColors.tealBtn,
                        activeTrackColor = BirdColors.amber,
                        inactiveTrackColor = BirdColors.surfaceContainerHigh,
                    ),
                )
                Icon(Icons.Filled.VolumeUp, contentDescription = "调大音量", modifier = Modifier.size(20.dp), tint = BirdColors.inkSoft)
            }

            // Only a hint is added when nothing is playing; the controls stay visible and still
            // send their broadcasts.
            if (!playing) {
                Spacer(Modifier.height(8.dp))
                Text("当前没有播放中的课程", color = BirdColors.grayBlue, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun RippleBackground() {
    // A single 4-second linear phase runs from 0 to 1 and restarts, and all three circles derive
    // from it. The offsets 0.375 and 0.75 wrap with % 1f, so at p = 0.5 the circles sit at phases
    // 0.5, 0.875 and 0.25 and never pulse together.
    val t = rememberInfiniteTransition(label = "ripple")
    val p by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4000, easing = LinearEasing), RepeatMode.Restart),
        label = "ripplePhase",
    )
    // The whole ripple layer is drawn at 30% opacity on top of each circle's own fading alpha.
    Box(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 0.30f }, contentAlignment = Alignment.Center) {
        RippleCircle(256.dp, BirdColors.primaryFixedDim, p)
        RippleCircle(320.dp, BirdColors.primaryFixed, (p + 0.375f) % 1f)
        RippleCircle(384.dp, BirdColors.tiffanyLight, (p + 0.75f) % 1f)
    }
}

/**
 * Scale grows linearly from 0.5 to 1.4 while alpha falls from 1 to 0 over one phase cycle; at
 * phase 0.5 the circle is drawn at 0.95 scale and 0.5 alpha. The change happens in graphicsLayer,
 * so the Box's layout size stays at diameter and the siblings do not shift.
 */
@Composable
private fun RippleCircle(diameter: Dp, color: Color, phase: Float) {
    Box(
        modifier = Modifier
            .size(diameter)
            .graphicsLayer {
                val s = 0.5f + 0.9f * phase
                scaleX = s
                scaleY = s
                alpha = (1f - phase).coerceIn(0f, 1f)
            }
            .background(color, CircleShape),
    )
}

@Composable
private fun Waveform(paused: Boolean) {
    // Remembered once: 30 base heights from 18 + (i * 37) % 56, which fall in 18..73. For example
    // i = 1 gives 55 and i = 2 gives 74 % 56 + 18 = 36.
    val heights = remember { List(30) { 18 + (it * 37) % 56 } }
    val t = rememberInfiniteTransition(label = "wave")
    // This phase repeats every 1.2 seconds and drives the bar heights below.
    val phase by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart), label = "wavePhase")
    Box(modifier = Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            heights.forEachIndexed { idx, h ->
                // Each bar is offset along the wave by idx * 0.13 of a full cycle
                val barHeight = if (paused) h * 0.4f
                else (h * (sin((phase + idx * 0.13f) % 1f * 6.2831855f) * 0.35f + 1f)).coerceIn(6f, 114f)
                // When paused, bars freeze at 40% of their base height, so 55 becomes 22dp. When
                // playing, the sine term (6.2831855 is 2π) scales each bar between 0.65× and
                // 1.35×, so 55 swings between about 35.75 and 74.25dp. The 6..114 clamp keeps bars
                // visible and inside the 120dp box.
                Box(modifier = Modifier.weight(1f).height(barHeight.dp).background(BirdColors.tealBtn, CircleShape))
            }
        }
    }
}

@Composable
private fun RoundBtn(
    diameter: Dp,
    bg: Color,
    icon: ImageVector,
    iconSize: Dp,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    // The clip comes before clickable, so the press indication is drawn inside the circle rather
    // than across the square bounds.
    Box(
        modifier = Modifier.size(diameter).clip(CircleShape).background(bg).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The highlighted button gets a white icon to stand out on its coloured fill; the other
        // buttons use inkSoft.
        Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize), tint = if (highlighted) Color.White else BirdColors.inkSoft)
    }
}

/**
 * Builds an explicit Intent naming PlaybackControlReceiver's class, so the broadcast goes only to
 * that receiver; the action string selects which command it runs.
 */
private fun sendControl(context: Context, action: String) {
    context.sendBroadcast(Intent(context, PlaybackControlReceiver::class.java).setAction(action))
}
