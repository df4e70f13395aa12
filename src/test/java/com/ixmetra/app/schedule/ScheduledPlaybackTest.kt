/*
 * Robolectric tests of the scheduled-playback path. AlarmScheduler places slot and reminder alarms
 * in the shadow AlarmManager, and a fired alarm reaches AlarmReceiver, which starts
 * PlaybackService. The service and PlayerEngine then play the recorded words and publish their
 * progress through PlaybackState. The settings, repository and alarm list are getters on the
 * current test application, and setUp clears every setting so each test starts from the defaults.
 * Work that completes on other threads is awaited with waitFor, which advances the main looper in
 * steps.
 */
package com.ixmetra.app.schedule

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixmetra.app.App
import com.ixmetra.app.MainActivity
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.record.PlayerEngine
import java.time.LocalDate
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ScheduledPlaybackTest {
    private val app: App get() = ApplicationProvider.getApplicationContext()
    private val settings get() = app.container.settings
    private val repo get() = app.container.wordRepository
    private val allAlarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * Keeps the alarms whose PendingIntent carries an intent aimed at the given receiver class,
     * compared by name. An alarm with no component drops out, because null never equals a name.
     */
    private fun alarmsFor(receiver: Class<*>) =
        allAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
    /**
     * Slot alarms only, so reminder alarms set by the same scheduler never change the counts
     * asserted below.
     */
    private val alarms get() = alarmsFor(AlarmReceiver::class.java)

    @Before fun setUp() {
        // With the whole store cleared, every slot and reminder switch falls back to its default,
        // and the default alarm counts below depend on that.
        runBlocking { settings.update { it.clear() } }
        // Each clip gets a 1000 ms length and no preparation delay, so sentences end as the looper
        // clock advances, not in real time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /** Runs the main looper until [done] holds (DataStore and Room answer on other threads). */
    private fun waitFor(done: () -> Boolean) {
        // Up to 300 turns of 100 ms looper time, or 30 s of simulated time in all. The condition
        // is checked after each idle, and a short real sleep gives other threads a chance to
        // deliver.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * Seeds the word table, then keeps only the seeded words whose id is listed; ids that are not
     * seeded are skipped without error. Each kept word gets a file at its recording path and a
     * saved 1000 ms recording.
     */
    private fun recordWords(vararg ids: String): List<Word> = runBlocking {
        repo.ensureSeeded()
        repo.getAllWords().filter { it.id in ids }.onEach {
            repo.recordingFile(it.id).writeText("audio")
            repo.saveRecording(it, 1000)
        }
    }

    /**
     * Morning is set one minute before now and evening two minutes ahead, so one alarm must roll
     * over to tomorrow and the other stay today. Both must still fall at the exact minute set and
     * within the next 24 hours.
     */
    @Test fun nextAlarmTimesFollowTheSlotSettings() = runBlocking {
        val now = Calendar.getInstance()
        // Minute of the day, from 0 to 1439; at 10:05 it is 605.
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        settings.update {
            // Adding 1439 and taking the result mod 1440 subtracts one minute with wraparound: at
            // minute 0 it gives 1439, which is 23:59.
            it[SettingsKeys.MORNING_MINUTE] = (minute + 1439) % 1440   // a minute ago: tomorrow
            // At 23:59 (minute 1439) this wraps to (1439 + 2) % 1440 = 1, which is 00:01.
            it[SettingsKeys.EVENING_MINUTE] = (minute + 2) % 1440      // soon: today
            it[SettingsKeys.REMINDER_MASTER] = true
        }
        AlarmScheduler.reschedule(app, settings.snapshot())
        // Noon rings only when switched on; morning and evening by default.
        assertEquals(2, alarms.size)
        for (a in alarms) {
            val slot = shadowOf(a.operation).savedIntent.getStringExtra(AlarmScheduler.EXTRA_SLOT)
            val at = Calendar.getInstance().apply { timeInMillis = a.triggerAtMs }
            // With noon off, any alarm that is not morning must be evening.
            val want = if (slot == "morning") (minute + 1439) % 1440 else (minute + 2) % 1440
            assertEquals(want, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE))
            assertTrue(a.triggerAtMs > System.currentTimeMillis())
            // The upper bound is one day in milliseconds: 24 × 3 600 000.
            assertTrue(a.triggerAtMs <= System.currentTimeMillis() + 24 * 3600_000L)
        }
        // Reminders: 08:00 and 14:30 by default, plus the custom slot; master off clears all.
        settings.update { it[SettingsKeys.REMINDER_CUSTOM_SLOTS] = """[{"start":"21:15","end":"21:45"}]""" }
        AlarmScheduler.rescheduleReminders(app, settings.snapshot())
        val reminders = alarmsFor(ReminderReceiver::class.java)
        val times = reminders.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtMs } }
            .map { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }.sorted()
        // 08:00 is 480, 14:30 is 870 and 21:15 is 21 × 60 + 15 = 1275. Only the custom slot's
        // start time is expected, and the list is sorted because alarm order is not asserted.
        assertEquals(listOf(480, 870, 1275), times)
        settings.setBool(SettingsKeys.REMINDER_MASTER, false)
        AlarmScheduler.rescheduleReminders(app, settings.snapshot())
        assertEquals(0, alarmsFor(ReminderReceiver::class.java).size)
        // Turning the master switch off removes the reminder alarms but leaves both slot alarms in
        // place.
        assertEquals(2, alarms.size)
    }

    @Test fun alarmStartsThePlaybackService() = runBlocking {
        // With noon enabled, a noon alarm exists that can be picked and fired.
        settings.setBool(SettingsKeys.NOON_ENABLED, true)
        AlarmScheduler.reschedule(app, settings.snapshot())
        val noon = alarms.first { shadowOf(it.operation).savedIntent.getStringExtra(AlarmScheduler.EXTRA_SLOT) == "noon" }
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(noon)
        // Idling delivers the fired broadcast to AlarmReceiver before the started service is read.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(PlaybackService::class.java.name, started.component?.className)
        assertEquals("noon", started.getStringExtra(AlarmScheduler.EXTRA_SLOT))
    }

    @Test fun failedStartCountsAsMissedAndTheCountResetsEachDay() = runBlocking {
        settings.update {
            // Yesterday's date with a count of 5: the first miss today must reset the count to 1,
            // not raise it to 6.
            it[SettingsKeys.MISSED_DATE] = LocalDate.now().minusDays(1).toString()
            it[SettingsKeys.MISSED_COUNT] = 5
        }
        // Every foreground-service start through this context throws IllegalStateException, so the
        // receiver's start attempt always fails.
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent?) = throw IllegalStateException("background")
        }
        val ring = Intent(app, AlarmReceiver::class.java).putExtra(AlarmScheduler.EXTRA_SLOT, "morning")
        AlarmReceiver().onReceive(refusing, ring)
        // The count is written off the calling thread, so the test waits for it instead of
        // asserting at once.
        waitFor { runBlocking { settings.snapshot()[SettingsKeys.MISSED_COUNT] } == 1 }
        assertEquals(LocalDate.now().toString(), settings.snapshot()[SettingsKeys.MISSED_DATE])
        // A second miss on the same date increments the count instead of resetting it: 1 becomes
        // 2.
        AlarmReceiver().onReceive(refusing, ring)
        waitFor { runBlocking { settings.snapshot()[SettingsKeys.MISSED_COUNT] } == 2 }
    }

    @Test fun servicePlaysTheCourseAndFollowsTheControls() {
        val words = recordWords("w01", "w35")
        // A bird of 20 days: both words have joined the course (a word joins every 10 days).
        runBlocking { repo.insertBird(Bird(name = "大宝", species = "八哥", isMain = true, createdAt = LocalDate.now().minusDays(20).toString())) }
        // The plan is a comma-joined id list, here "w01,w35".
        runBlocking { settings.setString(SettingsKeys.COURSE_PLAN_IDS, words.joinToString(",") { it.id }) }
        val start = Intent(app, PlaybackService::class.java).putExtra(AlarmScheduler.EXTRA_SLOT, "evening")
        // create followed by onStartCommand with start id 1 runs the service lifecycle that a real
        // start would run.
        val controller = Robolectric.buildService(PlaybackService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        val shadow = shadowOf(service)
        // Foreground notification: tap opens now playing, actions go to the control receiver.
        val n = shadow.lastForegroundNotification
        assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra(MainActivity.EXTRA_OPEN_NOW_PLAYING, false))
        // Five actions in this order; index 4 below is the last of them.
        assertEquals(listOf("上一句", "暂停", "下一句", "停止", "关闭定时"), n.actions.map { it.title.toString() })
        assertEquals(PlaybackControlReceiver::class.java.name,
            shadowOf(n.actions[4].actionIntent).savedIntent.component?.className)
        // Playback advances on the looper and the data threads, so the shared state is awaited.
        waitFor { PlaybackState.playing.value && PlaybackState.currentSentence.value.isNotEmpty() }
        // The total counts both plan words.
        assertEquals(2, PlaybackState.sentenceTotal.value)
        assertEquals("evening", PlaybackState.slot.value)
        // Each finished sentence is recorded as played.
        waitFor { runBlocking { repo.allWordPlays().sumOf { it.durationMs } } > 0 }
        // Control actions arrive as further start commands with new start ids. Each toggle must
        // flip paused before startCommand returns, because the assertion follows immediately.
        controller.withIntent(Intent(PlaybackControlReceiver.ACTION_TOGGLE_PAUSE)).startCommand(0, 2)
        assertTrue(PlaybackState.paused.value)
        controller.withIntent(Intent(PlaybackControlReceiver.ACTION_TOGGLE_PAUSE)).startCommand(0, 3)
        assertFalse(PlaybackState.paused.value)
        controller.destroy()
        // Destroying the service must clear the shared playing flag.
        assertFalse(PlaybackState.playing.value)
    }

    /**
     * No recording is saved in this test, so the started service must stop itself. The start
     * intent carries no slot.
     */
    @Test fun serviceStopsWhenNoWordHasARecording() {
        val controller = Robolectric.buildService(PlaybackService::class.java,
            Intent(app, PlaybackService::class.java)).create().startCommand(0, 1)
        waitFor { shadowOf(controller.get()).isStoppedBySelf }
    }

    @Test fun notificationControlsReachTheServiceAndDisableTurnsAllSlotsOff() = runBlocking {
        // NEXT is expected to be forwarded as a service start with the same action, and STOP as a
        // stop of PlaybackService.
        PlaybackControlReceiver().onReceive(app, Intent(PlaybackControlReceiver.ACTION_NEXT))
        assertEquals(PlaybackControlReceiver.ACTION_NEXT, shadowOf(app).nextStartedService.action)
        PlaybackControlReceiver().onReceive(app, Intent(PlaybackControlReceiver.ACTION_STOP))
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        settings.setBool(SettingsKeys.NOON_ENABLED, true)
        AlarmScheduler.reschedule(app, settings.snapshot())
        // Morning and evening by default, plus noon: 3.
        assertEquals(3, alarms.size)
        PlaybackControlReceiver().onReceive(app, Intent(PlaybackControlReceiver.ACTION_DISABLE))
        // DISABLE cancels the slot alarms before onReceive returns, while the switch writes are
        // only awaited afterwards.
        assertEquals(0, alarms.size)
        // Noon was set true above, so reading false shows the disable write has landed before the
        // other flags are checked.
        waitFor { runBlocking { settings.snapshot()[SettingsKeys.NOON_ENABLED] } == false }
        val s = settings.snapshot()
        assertEquals(false, s[SettingsKeys.MORNING_ENABLED])
        assertEquals(false, s[SettingsKeys.EVENING_ENABLED])
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test fun reminderTurnsUrgentAfterThreeIdleDaysAndSchedulesTheNext() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Clears earlier notifications so that single() sees only the one from this ring.
        fun ring(): String {
            app.getSystemService(NotificationManager::class.java)!!.cancelAll()
            app.sendBroadcast(Intent(app, ReminderReceiver::class.java)
                .putExtra(AlarmScheduler.EXTRA_REMINDER_NAME, "午间复习"))
            waitFor { nm.allNotifications.isNotEmpty() }
            val n = nm.allNotifications.single()
            // "android.title" and "android.text" are the Notification extras keys for the title
            // and the body text.
            assertEquals("午间复习", n.extras.getString("android.title"))
            return n.extras.getString("android.text")!!
        }
        // ISO date n days before today; for example, 1 gives yesterday.
        val day = { n: Long -> LocalDate.now().minusDays(n).toString() }
        runBlocking { repo.completeCheckin(day(3)); repo.completeCheckin(day(2)) }
        // Trainings were completed three and two days ago, which the test expects to give the
        // ordinary text.
        assertEquals("带鸟宝复习一下吧", ring())
        runBlocking { repo.markMissed(day(2)) }   // the last training is now three days back
        assertEquals("再不复习，鸟宝就要忘啦", ring())
        // The next reminders (08:00 and 14:30 by default) are set again.
        assertEquals(2, alarmsFor(ReminderReceiver::class.java).size)
    }

    /**
     * With a 1000 ms gap, the listener pauses as soon as the rest after sentence 0 begins.
     * Sentence 1 must then hold through five seconds of pause, and again through 500 ms after
     * resume, before it finally starts.
     */
    @Test fun pauseDuringTheGapHoldsTheNextSentence() {
        val words = recordWords("w01", "w35")
        val started = mutableListOf<Int>()
        var resting = false
        val engine = PlayerEngine(app, repo)
        engine.play(words, repeatCount = 1, gapMs = 1000, listener = object : PlayerEngine.Listener {
            override fun onSentenceStart(word: Word, index: Int, pass: Int, repeatCount: Int, total: Int) { started += index }
            override fun onTick(percent: Float) {}
            // Pausing from onRest places the pause inside the gap.
            override fun onRest(gapMs: Long) { resting = true; engine.pause() }
            override fun onSentenceCompleted(word: Word, durationMs: Int) {}
            override fun onComplete() {}
        })
        waitFor { resting }
        // Five seconds is far beyond the 1000 ms gap, so any start here would show the pause had
        // not held.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        assertEquals(listOf(0), started)
        engine.resume()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals(listOf(0), started) // the rest of the gap runs from the resume
        waitFor { started == listOf(0, 1) }
        engine.release()
    }

    /**
     * Three sessions on one engine share one listener: completed counts the sessions, and started
     * collects indices across all of them.
     */
    @Test fun aFailingClipMovesOnAndTheTimeLimitAndAnEmptyListComplete() {
        val words = recordWords("w01", "w35")
        // Replaces setUp's provider for this test, so every prepared clip carries an error at 500
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0).apply { scheduleErrorAtOffset(500, 1, 0) } }
        val started = mutableListOf<Int>()
        var completed = 0
        val engine = PlayerEngine(app, repo)
        val listener = object : PlayerEngine.Listener {
            override fun onSentenceStart(word: Word, index: Int, pass: Int, repeatCount: Int, total: Int) { started += index }
            override fun onTick(percent: Float) {}
            override fun onRest(gapMs: Long) {}
            override fun onSentenceCompleted(word: Word, durationMs: Int) {}
            override fun onComplete() { completed++ }
        }
        // Each clip breaks off with a media error half way; the next one still plays.
        engine.play(words, repeatCount = 1, gapMs = 0, listener = listener)
        waitFor { completed == 1 }
        assertEquals(listOf(0, 1), started)
        // A looping session ends at its time limit, after the word that reaches it.
        engine.play(words, repeatCount = 1, gapMs = 0, loop = true, maxDurationMs = 300, listener = listener)
        waitFor { completed == 2 }
        // Only index 0 is added. That first clip already runs 500 ms, past the 300 ms limit, so
        // the loop ends after it instead of going on to index 1.
        assertEquals(listOf(0, 1, 0), started)
        // An empty list must still call onComplete, which is how completed reaches 3.
        engine.play(emptyList(), repeatCount = 1, gapMs = 0, listener = listener)
        waitFor { completed == 3 }
        engine.release()
    }
}
