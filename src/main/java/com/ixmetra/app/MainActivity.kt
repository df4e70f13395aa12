/*
 * Gates the app behind a privacy-consent screen, then moves the user through a brand splash and
 * onboarding before showing the main shell. Two Compose state values drive this: privacyAccepted,
 * which stays null until the settings snapshot is read, and bootStage, which resolveBoot derives
 * from a snapshot. Consenting writes the flag, schedules work through App.scheduleWork and
 * resolves the stage. The main stage verifies the unlock token, merges the word list and checks
 * for updates. It also opens the now-playing route when the launch or a later intent carries
 * EXTRA_OPEN_NOW_PLAYING.
 */
package com.ixmetra.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.datastore.preferences.core.Preferences
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.ui.BirdTalkTheme
import com.ixmetra.app.core.ui.ConsentScreen
import com.ixmetra.app.core.update.UpdateFlow
import com.ixmetra.app.ui.BrandWelcomeScreen
import com.ixmetra.app.ui.MainScreen
import com.ixmetra.app.ui.OnboardingScreen
import kotlinx.coroutines.launch

// Boot order: first launch → Brand splash → Onboarding → Main.
internal suspend fun resolveBoot(prefs: Preferences): String =
    if (prefs[SettingsKeys.ONBOARDING_DONE] != true) {
        // Example: ONBOARDING_DONE unset and BRAND_SEEN true gives "onboarding"; both unset gives
        // "brand"; ONBOARDING_DONE true gives "main" whatever BRAND_SEEN holds.
        if (prefs[SettingsKeys.BRAND_SEEN] == true) "onboarding" else "brand"
    } else {
        "main"
    }

class MainActivity : ComponentActivity() {

    /**
     * Held as Compose state so a write from onNewIntent triggers the effect keyed on it; it is
     * reset to false after use so the next intent flips it again.
     */
    private var nowPlayingRequested by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val app = application as App
            // 字号缩放由设置里的 font_scale 驱动（"large"/"xlarge"）。
            val prefs by app.container.settings.flow
                .collectAsState(initial = null)
            // Before the flow's first emission prefs is null, so the scale is 1f; any value other
            // than "large" or "xlarge" also falls back to 1f.
            val fontScale = when (prefs?.get(SettingsKeys.FONT_SCALE)) { "large" -> 1.2f; "xlarge" -> 1.4f; else -> 1f }
            BirdTalkTheme(fontScale = fontScale) {
                val scope = rememberCoroutineScope()
                // 隐私同意闸门：首次启动先要同意这一屏。
                var privacyAccepted by remember { mutableStateOf<Boolean?>(null) }
                // 引导阶段：品牌欢迎 → 首次引导 → 主壳。
                var bootStage by remember { mutableStateOf<String?>(null) } // brand/onboarding/main

                // Decided once from a snapshot rather than the flow, so later settings writes do
                // not re-run this gate.
                LaunchedEffect(Unit) {
                    val settings = app.container.settings
                    val snap = settings.snapshot()
                    // A missing key counts as not accepted, so a fresh install shows the consent
                    // screen.
                    privacyAccepted = snap[SettingsKeys.PRIVACY_ACCEPTED] ?: false
                    // 已同意 → 解析引导阶段。
                    if (privacyAccepted == true) bootStage = resolveBoot(snap)
                }

                when (privacyAccepted) {
                    // Rendering nothing here keeps users who already agreed from briefly seeing
                    // the consent screen.
                    null -> { /* 等待设置读取完成 */ }
                    false -> ConsentScreen(
                        onAgree = {
                            scope.launch {
                                // Written before taking the snapshot, so the snapshot passed to
                                // scheduleWork and resolveBoot already carries the consent.
                                app.container.settings.setBool(SettingsKeys.PRIVACY_ACCEPTED, true)
                                privacyAccepted = true
                                // 同意后再解析引导阶段。
                                val snap = app.container.settings.snapshot()
                                // App.onCreate only schedules when consent was stored at startup,
                                // so first-time consent needs this call.
                                app.scheduleWork(snap)
                                bootStage = resolveBoot(snap)
                            }
                        },
                        onDisagree = { finish() }
                    )
                    true -> when (bootStage) {
                        null -> { /* 等待引导阶段解析完成 */ }
                        "brand" -> BrandWelcomeScreen(
                            onStart = {
                                scope.launch {
                                    val s = app.container.settings
                                    // Stored before re-resolving; with ONBOARDING_DONE still
                                    // unset, resolveBoot then returns "onboarding".
                                    s.setBool(SettingsKeys.BRAND_SEEN, true)
                                    // 记下已看过品牌页，再重新解析引导阶段。
                                    bootStage = resolveBoot(s.snapshot())
                                }
                            },
                        )
                        "onboarding" -> OnboardingScreen(
                            container = app.container,
                            onFinish = { bootStage = "main" },
                        )
                        else -> {
                            // 校验解锁、合并词表，再进主壳。
                            LaunchedEffect(Unit) {
                                // Runs once each time the main branch enters composition, in
                                // sequence: unlock check, then word-list merge, then update check.
                                app.container.verifyUnlock()
                                app.container.mergeWordlist()
                                // 启动时检查新版本。
                                app.container.updateManager.checkOnLaunch()
                            }
                            // 启动 Intent 携带 EXTRA_OPEN_NOW_PLAYING 时把主导航直达播放页。
                            val openNowPlaying = remember {
                                // Read once from the launching intent; a null intent or a missing
                                // extra gives false.
                                mutableStateOf(intent?.getBooleanExtra(EXTRA_OPEN_NOW_PLAYING, false) ?: false)
                            }
                            // 运行中收到的 Intent 走 onNewIntent，这里把标志回灌给主壳直达播放页。
                            LaunchedEffect(nowPlayingRequested) {
                                // Example: onNewIntent sets the flag true, this copies it into
                                // openNowPlaying and clears the flag, and the rerun this causes
                                // does nothing.
                                if (nowPlayingRequested) {
                                    openNowPlaying.value = true
                                    nowPlayingRequested = false
                                }
                            }
                            MainScreen(
                                settings = app.container.settings,
                                database = app.container.database,
                                repo = app.container.wordRepository,
                                initialRoute = if (openNowPlaying.value) "now_playing" else null,
                            )
                            // Cleared once MainScreen has taken the route, so the next intent changes
                            // initialRoute again and its effect reruns.
                            LaunchedEffect(openNowPlaying.value) { if (openNowPlaying.value) openNowPlaying.value = false }
                        }
                    }
                }
            }
            // Composed outside BirdTalkTheme and regardless of consent or boot stage, so update
            // prompts can appear on any screen.
            val updateUi by app.container.updateManager.ui
                .collectAsState()
            // Immediate install and retry both start the same download with the given argument.
            UpdateFlow(
                ui = updateUi,
                onImmediate = { app.container.updateManager.startDownload(it) },
                onDismiss = { app.container.updateManager.dismiss() },
                onRetry = { app.container.updateManager.startDownload(it) },
            )
        }
    }

    /** 运行中收到的 Intent → 标记回灌给主壳直达播放页。 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without the extra leave the current screen alone.
        if (intent.getBooleanExtra(EXTRA_OPEN_NOW_PLAYING, false)) nowPlayingRequested = true
    }

    companion object {
        const val EXTRA_OPEN_NOW_PLAYING = "open_now_playing"
    }
}
