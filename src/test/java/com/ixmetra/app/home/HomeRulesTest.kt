/*
 * Tests HomeViewModel directly with no UI. Each test writes settings into the app container,
 * builds a view model and calls refresh or a tip action, then polls its ui state. await idles the
 * Robolectric main looper and sleeps between tries, because the state settles only after that work
 * runs. refreshed clears all settings first, so each case sees only the pairs it passes. TIP_QUEUE
 * holds comma-separated TIPS indexes; TIP_POS is a 1-based pointer to the tip last handed out.
 */
package com.ixmetra.app.home

import android.os.Looper
import androidx.datastore.preferences.core.Preferences
import com.ixmetra.app.TestSupport
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.ui.HomeViewModel
import com.ixmetra.app.ui.TIPS
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules behind the home page: tip rotation, missed-playback text, next-play text. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val c get() = TestSupport.app.container

    /**
     * Built from the same repositories and settings the app container holds, with TestSupport.app
     * as the application.
     */
    private fun vm() = HomeViewModel(c.wordRepository, c.settings, TestSupport.app, c.articleRepository)

    /** Runs the main looper until [done] holds for the view model's state. */
    private fun HomeViewModel.await(done: (HomeViewModel.UiState) -> Boolean): HomeViewModel.UiState {
        // Up to 500 tries with 10 ms sleeps, about five seconds plus looper time, before failing
        // with the last state seen.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(ui.value)) return ui.value
            Thread.sleep(10)
        }
        error("state never matched: ${ui.value}")
    }

    private fun refreshed(vararg set: Preferences.Pair<*>): HomeViewModel.UiState {
        // Clearing before putAll keeps keys from an earlier case in the same test out of this one.
        runBlocking { c.settings.update { it.clear(); it.putAll(*set) } }
        // A non-empty dateLine is taken as the sign that refresh has filled the state.
        return vm().apply { refresh() }.await { it.dateLine.isNotEmpty() }
    }

    /**
     * Null when the pointer has never been stored.
     */
    private fun pos() = runBlocking { c.settings.snapshot()[SettingsKeys.TIP_POS] }

    @Before
    fun setUp() = TestSupport.returningUser()

    @Test
    fun tipsRotateThroughTheStoredQueueThenReshuffleWithoutTheLast() {
        // Queue 3,0,2 with pointer 1: tip index 3 was last handed out, and tipNumber is index + 1,
        // so 4.
        runBlocking { c.settings.update { it[SettingsKeys.TIP_QUEUE] = "3,0,2"; it[SettingsKeys.TIP_POS] = 1 } }
        val vm = vm()
        vm.refresh()
        // refresh shows the tip last handed out and keeps the pointer
        assertEquals(TIPS[3], vm.await { it.tipNumber == 4 }.todayTipText)
        assertEquals(1, pos())
        // Pointer 1 to 2 gives queue[1] = 0, tipNumber 1.
        vm.nextTip()
        vm.await { it.tipNumber == 1 }
        assertEquals(2, pos())
        // Resuming advances too: pointer 3 gives queue[2] = 2, tipNumber 3.
        vm.advanceOnResume()
        vm.await { it.tipNumber == 3 }
        assertEquals(3, pos())
        // queue used up: a fresh queue without the last tip, pointer back to 1
        vm.advanceOnResume()
        // Waiting for any number but 3 works because the fresh queue leaves out index 2.
        val s = vm.await { it.tipNumber != 3 }
        assertEquals(1, pos())
        val queue = runBlocking { c.settings.snapshot()[SettingsKeys.TIP_QUEUE] }!!.split(",").map { it.toInt() }
        assertEquals(TIPS.size - 1, queue.size)
        assertTrue(2 !in queue)
        assertEquals(TIPS[queue[0]], s.todayTipText)
    }

    @Test
    fun missedPlaybackTextOnlyForYesterdayOrToday() {
        val today = LocalDate.now()
        // Yesterday's date with count 2 names the count; today's date uses other wording; two days
        // back gives null.
        val yesterday = refreshed(SettingsKeys.MISSED_DATE to today.minusDays(1).toString(), SettingsKeys.MISSED_COUNT to 2)
        assertTrue(yesterday.missedText!!.startsWith("昨天有 2 次播放没放成"))
        val todays = refreshed(SettingsKeys.MISSED_DATE to today.toString(), SettingsKeys.MISSED_COUNT to 1)
        assertTrue(todays.missedText!!.startsWith("今天定时播放没放成"))
        assertNull(refreshed(SettingsKeys.MISSED_DATE to today.minusDays(2).toString(), SettingsKeys.MISSED_COUNT to 3).missedText)
    }

    @Test
    fun nextPlayNamesTheNextSlotThatIsOn() {
        // Slot minutes count from midnight: 0 is 0:00, already past, and 1439 is 23:59, still
        // ahead tonight.
        assertEquals("今晚 23:59", refreshed(SettingsKeys.MORNING_MINUTE to 0, SettingsKeys.EVENING_MINUTE to 1439).nextTimeText)
        // With the evening slot off, the next slot is tomorrow morning's 0:00.
        assertEquals("明早 0:00", refreshed(SettingsKeys.MORNING_MINUTE to 0, SettingsKeys.EVENING_ENABLED to false).nextTimeText)
        // the morning slot still ahead today comes first, and is today's
        assertEquals("今早 23:59", refreshed(SettingsKeys.MORNING_MINUTE to 1439).nextTimeText)
        // morning off, evening already past today: tomorrow's evening, not the morning slot
        assertEquals("明晚 0:00", refreshed(SettingsKeys.MORNING_ENABLED to false, SettingsKeys.EVENING_MINUTE to 0).nextTimeText)
        // With both slots off, three fields switch to the no-course wording.
        val off = refreshed(SettingsKeys.MORNING_ENABLED to false, SettingsKeys.EVENING_ENABLED to false)
        assertEquals("没开课", off.nextTimeText)
        assertEquals("鸟听不到课了，点这里去打开", off.nextLine)
        assertEquals("没开课", off.todayStatus)
    }
}
