package com.ixmetra.app.record

import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.domain.CoursePlanner
import com.ixmetra.app.core.domain.CoursePlanner.Item
import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.TUESDAY
import org.junit.Assert.assertEquals
import org.junit.Test

class CoursePlannerTest {
    private fun w(i: Int, days: Int = 0) = Word("w$i", "句$i", 1, i, recordPath = "p$i", learnedDays = days)

    @Test
    fun picks() {
        // Nothing recorded: only the pending word, which is never played.
        val pending = w(9).copy(recordPath = null)
        CoursePlanner.compose(emptyList(), pending, 1, 3, MONDAY, TUESDAY).let {
            assertEquals(listOf(Item.Pending(pending)), it.items)
            assertEquals(emptyList<Word>(), it.playWords)
        }
        // A single word is always played, even graduated.
        assertEquals(listOf(w(1, 30)), CoursePlanner.compose(listOf(w(1, 30)), null, 50, 3, MONDAY, TUESDAY).playWords)
        // Day 4, every day: the fourth word joins today, then the 3 that joined before it are drawn
        // (up to 4); the words that join later are not played yet.
        val seven = (0..6).map { w(it) }
        val day4 = CoursePlanner.compose(seven, null, 4, 1, MONDAY, TUESDAY)
        assertEquals(Item.Play(seven[3], true), day4.items.first())
        assertEquals(listOf(3, 0, 1, 2).map { seven[it] }, day4.playWords)
        // Day 8 adds nothing: 5 of the 7 joined words.
        assertEquals(seven.take(5), CoursePlanner.compose(seven, null, 8, 1, MONDAY, TUESDAY).playWords)
        // On the graduate weekday one graduated word comes along, rotating by week.
        val mixed = listOf(w(0, 30), w(1, 30), w(2), w(3))
        assertEquals(listOf(w(2), w(3), w(1, 30)), CoursePlanner.compose(mixed, null, 7, 1, MONDAY, MONDAY).playWords)
        assertEquals(listOf(w(2), w(3), w(0, 30)), CoursePlanner.compose(mixed, null, 15, 3, MONDAY, MONDAY).playWords)
        assertEquals(listOf(w(2), w(3)), CoursePlanner.compose(mixed, null, 15, 3, TUESDAY, MONDAY).playWords)
    }
}
