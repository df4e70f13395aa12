/*
 * Drives the now-playing, play-settings, reminders and battery-guide screens through MainActivity.
 * Each test checks what reaches DataStore settings, AlarmManager, started services, AudioManager
 * or started activities. The now-playing test writes the shared PlaybackState values before launch
 * and resets playing at its end. alarmMinutes keeps the alarms aimed at one receiver class and
 * turns each trigger time into minutes after local midnight, sorted. Schedules then compare as
 * plain lists, e.g. 7:00, 12:00 and 18:00 give [420, 720, 1080]. until pumps both the main looper
 * and the compose rule between checks, since DataStore writes land on its own thread.
 */
package com.ixmetra.app.schedule

import android.app.AlarmManager
import android.os.Looper
import android.content.Intent
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import com.ixmetra.app.TestSupport.app
import com.ixmetra.app.core.data.SettingsKeys
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class PlaybackScreensTest {
    @After fun finish() = TestSupport.finish()

    @get:Rule val rule = createEmptyComposeRule()

    private fun stored() = runBlocking { app.container.settings.snapshot() }
    /**
     * A receiver matches when the saved intent of the alarm's PendingIntent names its class;
     * Calendar uses the default time zone.
     */
    private fun alarmMinutes(receiver: Class<*>) =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
            .map { Calendar.getInstance().apply { timeInMillis = it.triggerAtMs } }
            .map { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }.sorted()

    private fun openNowPlaying() {
        TestSupport.returningUser()
        // The extra opens the now-playing screen directly; 播放设置 on screen marks it ready.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_OPEN_NOW_PLAYING, true))
        until { rule.onAllNodes(hasText("播放设置")).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Reaches reminders through the 我的 tab, scrolling its list to the entry first.
     */
    private fun openReminders() {
        TestSupport.returningUser()
        ActivityScenario.launch(MainActivity::class.java)
        until { rule.onAllNodes(hasText("我的")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("我的").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("提醒设置"))
        rule.onNodeWithText("提醒设置").performClick()
        until { rule.onAllNodes(hasText("准时提醒我")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Runs the main looper until [done] holds (DataStore answers on its own thread). */
    private fun until(done: () -> Boolean) {
        // Up to 200 rounds with 20 ms sleeps before failing.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /** The switch on the row of [label] (rows hold no semantics of their own). */
    private fun switchBeside(label: String): SemanticsNodeInteraction {
        // Scrolls the row into view, then takes the toggleable node whose centre is nearest the
        // label's vertical centre; ties go to the first found.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        val y = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
        val id = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }.id
        // Matching by semantics id pins that one switch.
        return rule.onNode(SemanticsMatcher("switch of $label") { it.id == id })
    }

    @Test fun nowPlayingShowsProgressAndSendsControls() {
        PlaybackState.playing.value = true
        PlaybackState.currentSentence.value = "恭喜发财"
        // The index is zero-based: 1 of 3 shows as 句子 2 / 3.
        PlaybackState.sentenceIndex.value = 1
        PlaybackState.sentenceTotal.value = 3
        openNowPlaying()
        rule.onNodeWithText("“恭喜发财”").assertExists()
        rule.onNodeWithText("句子 2 / 3 • 基础问候").assertExists()
        // previous, pause, next: the icon buttons without text
        val iconButtons = rule.onAllNodes(SemanticsMatcher("icon button") {
            it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text)
        })
        iconButtons[1].performClick()
        rule.waitForIdle()
        // nextStartedService takes the oldest queued service intent, so each click is checked
        // right after it.
        assertEquals(PlaybackControlReceiver.ACTION_TOGGLE_PAUSE, shadowOf(app).nextStartedService.action)
        iconButtons[2].performClick()
        rule.waitForIdle()
        assertEquals(PlaybackControlReceiver.ACTION_NEXT, shadowOf(app).nextStartedService.action)
        // Sets the volume slider to 5, which lands on the music stream.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        assertEquals(5, app.getSystemService(AudioManager::class.java)!!.getStreamVolume(AudioManager.STREAM_MUSIC))
        // PlaybackState is shared, so playing is turned off for the tests that follow.
        PlaybackState.playing.value = false
    }

    @Test fun playSettingsSaveAndReschedule() {
        openNowPlaying()
        rule.onNodeWithText("播放设置").performClick()
        rule.onNodeWithText("播放时段").assertExists()
        // The noon slot is off until switched on; switching saves and reschedules at once.
        switchBeside("午间时段").performClick()
        until { stored()[SettingsKeys.NOON_ENABLED] == true }
        // Turning noon on adds a third play alarm to the two already set.
        until { alarmMinutes(AlarmReceiver::class.java).size == 3 }
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasText("10 次")); rule.onNodeWithText("10 次").performClick()
        list.performScrollToNode(hasText("15 秒")); rule.onNodeWithText("15 秒").performClick()
        list.performScrollToIndex(6)   // to the end, so the save button covers no option
        rule.onNodeWithText("慢速").performClick()
        // Option taps are stored at once, before 保存设置 is pressed; 慢速 stores 80.
        until { stored().let { it[SettingsKeys.REPEAT_COUNT] == 10 && it[SettingsKeys.SENTENCE_GAP_SEC] == 15 && it[SettingsKeys.PLAY_SPEED_PCT] == 80 } }
        rule.onNodeWithText("保存设置").performClick()
        // After saving, the noon slot is 720, i.e. 12:00.
        until { stored()[SettingsKeys.NOON_MINUTE] == 720 }
        assertEquals(80, stored()[SettingsKeys.PLAY_SPEED_PCT])
        until { alarmMinutes(AlarmReceiver::class.java) == listOf(420, 720, 1080) }
    }

    @Test fun remindersStoreTheSlotsAndReschedule() {
        openReminders()
        rule.onNodeWithText("14:30").assertExists()
        switchBeside("晚间巩固").performClick()
        until { stored()[SettingsKeys.REMINDER_EVENING] == true }
        // 480, 870 and 1200 are 8:00, 14:30 and 20:00; 870 is the slot shown above.
        until { alarmMinutes(ReminderReceiver::class.java) == listOf(480, 870, 1200) }
        switchBeside("准时提醒我").performClick()
        until { stored()[SettingsKeys.REMINDER_MASTER] == false }
        // The master switch off cancels every reminder alarm.
        until { alarmMinutes(ReminderReceiver::class.java).isEmpty() }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("播放设置"))
        rule.onNodeWithText("播放设置").performClick()
        rule.onNodeWithText("播放时段").assertExists()
    }

    @Test fun batteryGuideShowsTheBrandStepsAndOpensItsPages() {
        // The manufacturer picks the brand-specific steps and settings pages.
        ShadowBuild.setManufacturer("Xiaomi")
        openReminders()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("自启动设置"))
        rule.onNodeWithText("自启动设置").performClick()
        rule.onNodeWithText("电池优化（小米）").assertExists()
        rule.onNodeWithText("4. 点「省电策略」").assertExists()
        rule.onNodeWithText("去设置电池优化").performClick()
        // The battery button opens an activity in the brand's security-center package.
        assertEquals("com.miui.securitycenter", shadowOf(app).nextStartedActivity.component?.packageName)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("去设置自启动"))
        rule.onNodeWithText("去设置自启动").performClick()
        assertEquals("com.miui.securitycenter.autostart.AutoStartManagementActivity", shadowOf(app).nextStartedActivity.component?.className)
    }
}
