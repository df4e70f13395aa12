/*
 * Walks a first-run user through two steps: creating the main bird profile, then recording a first
 * phrase for a target word. Step 0 inserts a Bird marked as main and only then switches to step 1.
 * Step 1 moves recState between Idle, Recording and Done; the recorder's stop callback decides
 * whether recording ends in Done or Idle. Both the skip button and the finish button set
 * ONBOARDING_DONE before calling onFinish, and only the finish button passes withRecording as
 * true. The recorder is released when the screen leaves composition.
 */
package com.ixmetra.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixmetra.app.AppContainer
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.HatchDateDialog
import com.ixmetra.app.core.ui.HatchDateLabel
import com.ixmetra.app.core.ui.OutlinedButtonLabel
import com.ixmetra.app.core.ui.PrimaryButton
import com.ixmetra.app.core.ui.SpeciesChips
import com.ixmetra.app.core.ui.toast
import com.ixmetra.app.record.Recorder
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * 首次引导：先建主鸟档案（名字、品种、出壳日期），再录第一句，完成时记下 ONBOARDING_DONE。
 */
@Composable
fun OnboardingScreen(container: AppContainer, onFinish: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = container.wordRepository
    // Step 0 shows the profile form; any other value shows the recording step.
    var step by remember { mutableIntStateOf(0) } // 0 建档 / 1 录第一句
    var name by remember { mutableStateOf("") }
    var species by remember { mutableStateOf("八哥") }
    // Kept as a MutableState object rather than a delegate because HatchDateLabel takes the state
    // itself. It stays null until the dialog confirms a date.
    val hatch = remember { mutableStateOf<String?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    val recState = remember { mutableStateOf(OnboardingRecordState.Idle) }
    // onRecordStopped writes this value. It is shown in whole seconds, so 2500 ms shows as 2.
    val durationMs = remember { mutableIntStateOf(0) }
    var word by remember { mutableStateOf<Word?>(null) }
    val recorder = remember { Recorder() }
    // Leaving composition releases the recorder.
    DisposableEffect(recorder) { RecorderDisposable(recorder) }
    // Seeding runs before the lookup so that getTargetWord has words to choose from. Until the
    // lookup returns, word is null, and every word?.let(startRecording) call does nothing.
    LaunchedEffect(Unit) {
        repo.ensureSeeded()
        word = repo.getTargetWord()
    }

    // Recording is set before start, so the stop button appears at once. The recording file is
    // looked up by the word's id.
    val startRecording = { w: Word ->
        val file = repo.recordingFile(w.id)
        recState.value = OnboardingRecordState.Recording
        recorder.start(file) { reason, ms ->
            // The callback arrives off the main thread; the toast and state writes run on it.
            scope.launch { onRecordStopped(file, reason, recorder, context, ms, recState, durationMs) }
        }
    }
    // Runs when the permission dialog returns. If permission is granted, recording starts for the
    // current word; if it is denied, a toast is shown and the state stays Idle.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) word?.let(startRecording) else toast(context, "需要麦克风权限才能录音")
    }
    // The steps run in order inside one coroutine: the save, then the settings write, then
    // onFinish. The skip path passes false, so it never saves, whatever durationMs holds.
    val finish = { withRecording: Boolean ->
        scope.launch {
            val w = word
            // With w null, the setting is still written and onFinish still runs, but no recording
            // is saved.
            if (withRecording && w != null) repo.saveRecording(w, durationMs.intValue)
            container.settings.setBool(SettingsKeys.ONBOARDING_DONE, true)
            onFinish()
        }
    }

    Column(
        Modifier.fillMaxSize().background(BirdColors.bg).verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (step == 0) {
            Text("先给鸟宝建个档案", color = BirdColors.tealDeep, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("名字和品种用来安排课程，出壳日期用来算学语黄金期。", color = BirdColors.inkSoft, fontSize = 15.sp)
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                label = { Text("鸟宝大名") },
                singleLine = true, shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth(),
            )
            SpeciesChips(species, listOf("八哥", "鹩哥", "虎皮", "玄凤", "其他小可爱")) { species = it }
            OutlinedButton(onClick = { showDatePicker = true }, content = HatchDateLabel(hatch))
            Spacer(Modifier.height(12.dp))
            // step changes only after insertBird returns, so the recording step never shows before
            // the bird exists. The button is disabled while the name is blank, and the stored name
            // is trimmed, so "  Mo " is saved as "Mo".
            PrimaryButton("下一步", {
                scope.launch {
                    repo.insertBird(
                        Bird(
                            name = name.trim(),
                            species = species,
                            hatchDate = hatch.value,
                            isMain = true,
                            createdAt = LocalDate.now().toString(),
                        )
                    )
                    step = 1
                }
            }, Modifier.fillMaxWidth(), enabled = name.isNotBlank())
        } else {
            Text("录下第一句", color = BirdColors.tealDeep, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("对着手机说：「${word?.text ?: ""}」，停顿 1.5 秒自动结束。", color = BirdColors.inkSoft, fontSize = 15.sp)
            when (recState.value) {
                OnboardingRecordState.Idle -> {
                    PrimaryButton("开始录音", {
                        // Permission is checked on every tap, so once it has been granted the
                        // launcher is skipped.
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        if (granted) word?.let(startRecording) else launcher.launch(Manifest.permission.RECORD_AUDIO)
                    }, Modifier.fillMaxWidth())
                    OutlinedButton(onClick = { finish(false) }, modifier = Modifier.fillMaxWidth(),
                        content = OutlinedButtonLabel("先跳过，稍后再录"))
                }
                OnboardingRecordState.Recording -> {
                    Text("正在录音…", color = BirdColors.red, fontSize = 15.sp)
                    // Stopping with COMPLETE makes the recorder invoke its callback, and
                    // onRecordStopped then moves the state to Done or Idle.
                    PrimaryButton("停止录音", { recorder.stop(Recorder.StopReason.COMPLETE) }, Modifier.fillMaxWidth())
                }
                OnboardingRecordState.Done -> {
                    // Integer division truncates, so a recording under one second shows as 0.
                    Text("录好了，时长 ${durationMs.intValue / 1000} 秒", color = BirdColors.tealDeep, fontSize = 15.sp)
                    PrimaryButton("完成", { finish(true) }, Modifier.fillMaxWidth())
                    // Re-recording calls startRecording directly, without checking permission
                    // again, and sets the state back to Recording.
                    OutlinedButton(onClick = { word?.let(startRecording) }, modifier = Modifier.fillMaxWidth(),
                        content = OutlinedButtonLabel("重录"))
                }
            }
        }
    }

    // The dialog sits outside the Column. Confirming stores the date's text form and closes the
    // dialog; dismissing only closes it.
    if (showDatePicker) {
        HatchDateDialog(onConfirm = { hatch.value = it.toString(); showDatePicker = false }, onDismiss = { showDatePicker = false })
    }
}
