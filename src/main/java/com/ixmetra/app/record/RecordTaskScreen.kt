/*
 * Records an audio take, either for a word chosen by id or for a sentence the user types, and lets
 * the user preview, discard or save it. A RecordViewModel is built from the app container and the
 * application context, its ui flow is collected as state, and initTask runs once with the word id.
 * Local state drives an elapsed-seconds counter capped at 15, a random bar animation and a
 * one-time auto start, and each of them is keyed on state.recState or the target id. The primary
 * button starts recording when Idle, first requesting the microphone permission if it is missing,
 * and otherwise calls completeRecording. In Done the primary button is replaced by discard,
 * preview and save controls, and save navigates through onSaved once the model runs its callback.
 */
package com.ixmetra.app.record

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.core.ui.BirdCard
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.toast
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Resting bar heights in dp, eleven values rising to 48 in the middle and falling symmetrically.
 * The recording sampler also writes lists of 11, so the wave row keeps the same number of bars in
 * every state.
 */
private val BASE_WAVES = listOf(8, 12, 16, 24, 32, 48, 32, 24, 16, 12, 8)

/**
 * A null or blank wordId selects free-text mode, with a text field and startNewRecording. Any
 * other id selects word mode, which shows the loaded target sentence and calls startRecording.
 */
@Composable
fun RecordTaskScreen(
    wordId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit
) {
    val context = LocalContext.current
    // The application object must be App, otherwise this cast throws ClassCastException.
    val container = (context.applicationContext as App).container

    // viewModel returns the instance already held by the current owner, so create runs only when
    // none exists yet. The factory ignores modelClass and always builds a RecordViewModel from the
    // word repository and the application context.
    val model: RecordViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast from RecordViewModel to the generic T cannot be checked at run time, so the
            // warning is suppressed here.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return RecordViewModel(container.wordRepository, context.applicationContext) as T
            }
        }
    )
    // Each emission of model.ui recomposes the screen, and every handler below reads recState and
    // target through this delegate.
    val state by model.ui.collectAsState()

    // Keyed on Unit, so initTask runs once while the screen stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        model.initTask(wordId)
    }

    // Only the typed sentence is saveable and survives recreation; the counter, wave heights and
    // auto-start flag below are plain remember and reset.
    val textInput = rememberSaveable { mutableStateOf("") }
    // Feeds only the live timer; the Done state shows state.durationMs instead.
    val elapsedSec = remember { mutableIntStateOf(0) }
    val waveHeights = remember { mutableStateOf(BASE_WAVES.map { it.dp }) }
    // Guards the one-shot auto start so a later change of target id does not start a second
    // recording.
    val didAutoStart = remember { mutableStateOf(false) }

    // Elapsed seconds
    LaunchedEffect(state.recState) {
        // A change of recState cancels and restarts this effect, so leaving Recording stops the
        // counting loop.
        if (state.recState != RecState.Recording) return@LaunchedEffect
        // Resets to zero at the start of each new recording, so the timer does not carry over from
        // an earlier take.
        elapsedSec.intValue = 0
        // Counting stops at 15, and the display then holds "00:15". The "00:%02d" format shows
        // only seconds, so this cap keeps the value under a minute.
        while (elapsedSec.intValue < 15 && state.recState == RecState.Recording) {
            delay(1000)
            elapsedSec.intValue++
        }
    }

    // Wave animation random sampling
    LaunchedEffect(state.recState) {
        // Outside Recording the bars snap back to BASE_WAVES and the effect ends.
        if (state.recState != RecState.Recording) {
            waveHeights.value = BASE_WAVES.map { it.dp }
        } else {
            // This loop never exits on its own; it ends only when a recState change cancels the
            // effect. nextInt(8, 56) gives 8 to 55 dp, so every bar fits inside the 64 dp row.
            while (true) {
                waveHeights.value = List(11) { Random.nextInt(8, 56).dp }
                delay(120)
            }
        }
    }

    // The permission result arrives asynchronously, and the callback decides what runs next.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            // On denial only a toast is shown and no recording starts.
            toast(context, "需要麦克风权限才能录音")
            return@rememberLauncherForActivityResult
        }
        // After a grant, recording starts on its own only in word mode once a target has loaded.
        // In free-text mode the user has to tap again, and that tap then finds the permission
        // granted.
        if (wordId != null && state.target != null) {
            model.startRecording()
        }
    }

    // Read at each use, so a grant from the launcher is seen at the next tap.
    val hasMicPermission = { ContextCompat.checkSelfPermission(
        context, android.Manifest.permission.RECORD_AUDIO
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED }

    // With permission, a null or blank wordId sends the current typed text, which may be empty, to
    // startNewRecording, while any other id uses startRecording. Without permission only the
    // request is launched, and the launcher callback handles what follows.
    val onStart = {
        if (hasMicPermission()) {
            if (wordId == null || wordId.isBlank()) {
                model.startNewRecording(textInput.value)
            } else {
                model.startRecording()
            }
        } else {
            launcher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
    }

    // Keyed on the target id, so this runs when the target first loads and again whenever it
    // changes.
    LaunchedEffect(state.target?.id) {
        // Only a non-null wordId is checked here, so free-text mode never starts on its own. The
        // target must be the requested word: refresh first picks the first unrecorded one.
        if (!didAutoStart.value && wordId != null && state.target?.id == wordId && state.recState == RecState.Idle) {
            // Set before the permission check, so a denied request is not asked again when the
            // target id later changes.
            didAutoStart.value = true
            if (hasMicPermission()) {
                model.startRecording()
            } else {
                launcher.launch(android.Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    // Idle does nothing; in Done this drops the take, puts any previous take back and leaves.
    val onDiscard = {
        if (state.recState == RecState.Recording) {
            // A live recording is cancelled and the screen stays open.
            model.cancelRecording()
        } else if (state.recState == RecState.Done) {
            model.discardRecording()
            onBack()
        }
    }

    // Idle starts a take; any other state calls completeRecording. The button is shown only
    // outside Done, so in practice this stops a live recording.
    val onPrimary = {
        if (state.recState == RecState.Idle) onStart()
        else model.completeRecording()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(BirdColors.bg)
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back goes straight to onBack without calling any model method.
            IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) {
                Icon(Icons.Filled.ArrowBackIosNew, "返回", modifier = Modifier.size(20.dp), tint = BirdColors.tealDeep)
            }
            Text("录音任务", color = BirdColors.tealDeep, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // The same null-or-blank test as in onStart, so the text card appears exactly when a tap
        // would take the startNewRecording path.
        if (wordId == null || wordId.isBlank()) {
            BirdCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("当前录制内容", color = BirdColors.tealDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    // The typed value lives in textInput and is read by onStart at tap time, not
                    // when a recording completes.
                    OutlinedTextField(
                        value = textInput.value,
                        onValueChange = { textInput.value = it },
                        textStyle = TextStyle(fontSize = 16.sp, color = BirdColors.ink),
                        placeholder = { Text("输入你要录制的中文句子...", color = BirdColors.inkSoft.copy(alpha = 0.4f)) },
                        minLines = 2,
                        maxLines = 3,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = BirdColors.tealBtn,
                            unfocusedBorderColor = BirdColors.outlineVariant
                        )
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        } else {
            // In word mode nothing is shown until the model has a target.
            state.target?.let { t ->
                Text(
                    "目标句：${t.text}",
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
                    color = BirdColors.inkSoft,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // Hint card
        AnimatedVisibility(visible = state.recState != RecState.Recording) {
            // The hint card shows in Idle and Done and hides while recording. The spacer at the
            // end sits inside the same AnimatedVisibility, so the gap collapses together with the
            // card.
            BirdCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("提示：", color = BirdColors.tealDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    val hints = listOf(
                        "将手机靠近您的嘴部 (10-20cm)",
                        "请在安静的环境中录音",
                        "保持正常语速和语调说話",
                        "说完后点击停止按钮结束录音"
                    )
                    hints.forEach { h ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Check, null, modifier = Modifier.size(14.dp), tint = BirdColors.green400)
                            Spacer(Modifier.width(6.dp))
                            Text(h, color = BirdColors.inkSoft, fontSize = 14.sp)
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // Status text + timer
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = when (state.recState) {
                    RecState.Idle -> "准备录音"
                    RecState.Recording -> "录音中..."
                    RecState.Done -> "回放录音"
                },
                color = BirdColors.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = when (state.recState) {
                    RecState.Idle -> "00:00"
                    // Built from the local one-second counter, so it can drift slightly from the
                    // real take length.
                    RecState.Recording -> "00:%02d".format(elapsedSec.intValue)
                    // The length comes from durationMs using integer division. For example, 75,500
                    // ms becomes 75 s and shows "01:15", with the half second dropped.
                    RecState.Done -> "%02d:%02d".format(state.durationMs / 1000 / 60, state.durationMs / 1000 % 60)
                },
                color = BirdColors.inkSoft, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace
            )
        }

        Spacer(Modifier.height(28.dp))

        // Wave visualization
        Row(
            modifier = Modifier.fillMaxWidth().height(64.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each height becomes an 8 dp rounded bar. The colour switches with recState, while
            // the heights switch through the effect above.
            waveHeights.value.forEach { h ->
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .width(8.dp)
                        .height(h)
                        .clip(CircleShape)
                        .background(
                            if (state.recState == RecState.Recording) BirdColors.tealBtn else BirdColors.surfaceVariant
                        )
                )
            }
        }

        // The weight takes all the space left over, which pushes the controls to the bottom of the
        // screen.
        Spacer(Modifier.weight(1f))

        // Bottom controls
        Box(
            modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp),
            contentAlignment = Alignment.Center
        ) {
            // Done replaces the single primary button with the discard, preview and save row.
            if (state.recState != RecState.Done) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(contentAlignment = Alignment.Center) {
                    // Recording ping animation
                    if (state.recState == RecState.Recording) {
                        // These transitions exist only while recording; when recState changes they
                        // leave composition and stop. Scale runs from 1 to 1.7 while alpha fades
                        // from 0.4 to 0 over 900 ms and then restarts, which draws an expanding
                        // ring behind the button.
                        val infiniteTransition = rememberInfiniteTransition(label = "ping")
                        val scale by infiniteTransition.animateFloat(
                            initialValue = 1f, targetValue = 1.7f,
                            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Restart),
                            label = "pingScale"
                        )
                        val alpha by infiniteTransition.animateFloat(
                            initialValue = 0.4f, targetValue = 0f,
                            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Restart),
                            label = "pingAlpha"
                        )
                        Box(
                            modifier = Modifier
                                .size(96.dp)
                                .scale(scale)
                                .alpha(alpha)
                                .clip(CircleShape)
                                .background(BirdColors.red.copy(alpha = 0.25f))
                        )
                    }
                    // Declared after the ping ring, so it is drawn on top of it and receives the
                    // taps.
                    Box(
                        modifier = Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                            .background(
                                if (state.recState == RecState.Recording) BirdColors.red else BirdColors.tealBtn
                            )
                            .clickable(onClick = onPrimary),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (state.recState == RecState.Recording)
                                Icons.Filled.Stop else Icons.Filled.Mic,
                            contentDescription = if (state.recState == RecState.Recording) "停止录音" else "开始录音",
                            modifier = Modifier.size(40.dp),
                            tint = Color.White
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "点击开始，点击停止",
                    color = BirdColors.inkSoft.copy(alpha = 0.75f),
                    fontSize = 12.sp
                )
                }
            } else {
                // SpaceBetween puts discard and save at the two ends, with preview in the centre.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Discard
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Taps go to onDiscard, which in Done drops the take and leaves the
                        // screen.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(BirdColors.surfaceContainer)
                                .clickable(onClick = onDiscard),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Replay, "放弃", modifier = Modifier.size(20.dp), tint = BirdColors.tealDeep)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("放弃", color = BirdColors.ink, fontSize = 12.sp)
                    }
                    // Preview
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(BirdColors.secondaryContainer)
                            .clickable { model.playListen() },
                        contentAlignment = Alignment.Center
                    ) {
                        // The clickable surrounding box calls playListen, so the preview can be
                        // played as many times as the user likes before saving or discarding.
                        Icon(Icons.Filled.PlayArrow, "试听", modifier = Modifier.size(32.dp), tint = BirdColors.onSecondaryContainer)
                    }
                    // Save
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // onSaved is called only from the callback handed to saveRecording, so the
                        // screen stays open until the model runs that callback.
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(CircleShape)
                                .background(BirdColors.primaryContainer)
                                .clickable { model.saveRecording { onSaved() } },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Check, "保存", modifier = Modifier.size(20.dp), tint = BirdColors.onPrimaryContainer)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("保存", color = BirdColors.tealBtn, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
