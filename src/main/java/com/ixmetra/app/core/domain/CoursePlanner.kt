/*
 * Builds one day's lesson from the recorded words. Words join on a fixed schedule, joined words
 * that have not graduated are drawn for review, one graduated word is rotated in on the graduation
 * weekday, and the pending word goes last. compose is pure. Course.items holds everything for
 * display, while playWords keeps only the Play entries in the same order.
 */
package com.ixmetra.app.core.domain

import com.ixmetra.app.core.data.Word
import java.time.DayOfWeek

/**
 * 每日课程编排（纯函数，可单测）。
 *
 * - 第 i 个已录词在第 i*addIntervalDays+1 天加入，当天若仍在教则标为今日新增；
 * - 正在教的词每天抽若干个温习（当天有新词时 4 个，否则 5 个）；
 * - 毕业日按周轮换附上一个已毕业的词；
 * - 待确认的词排在最后。
 */
object CoursePlanner {

    /** 一轮课程里的条目。Play.isNew=true 表示今日新增。 */
    sealed interface Item {
        data class Play(val word: Word, val isNew: Boolean) : Item
        data class Pending(val word: Word) : Item // 已录音、待确认的词
    }

    /** items 含待确认条目；playWords 只含要播放的词。 */
    data class Course(val items: List<Item>, val playWords: List<Word>, val addIntervalDays: Int)

    /** 学过天数达到此值视为毕业，不再每天温习。 */
    const val GRADUATE_DAYS = 21

    /**
     * @param recorded 已录音的词，按加入顺序。
     * @param pending  待确认的词，没有则为 null。
     * @param dayIndex 课程天序号，第 1 个词在第 1 天加入。
     * @param addIntervalDays 增词间隔天数。
     * @param today 今天星期；@param graduateWeekday 附上毕业词的星期。
     */
    fun compose(
        recorded: List<Word>, pending: Word?, dayIndex: Long,
        addIntervalDays: Int, today: DayOfWeek, graduateWeekday: DayOfWeek,
    ): Course {
        val items = mutableListOf<Item>()
        if (recorded.isNotEmpty()) {
            // A single recorded word skips scheduling and graduation and is played once, whatever
            // dayIndex is.
            if (recorded.size >= 2) {
                // 正在教：已到加入日、未毕业的词（加入日未到的词还不抽）
                val learning = recorded.filterIndexed { i, it ->
                    it.learnedDays < GRADUATE_DAYS && i * addIntervalDays + 1L <= dayIndex
                }
                val graduated = recorded.filter { it.learnedDays >= GRADUATE_DAYS }  // 已毕业

                // 今天正好轮到加入、且仍在教的词记为今日新增。
                var newCount = 0
                // The word at index i joins on day i*addIntervalDays+1. With an interval of 3 and
                // dayIndex 7, indices 0, 1 and 2 have joined and only index 2 is new today. The
                // break relies on add days rising with index.
                for ((index, word) in recorded.withIndex()) {
                    val addDay = index * addIntervalDays + 1L
                    if (addDay > dayIndex) break
                    if (addDay == dayIndex && word in learning) { items.add(Item.Play(word, true)); newCount++ }
                }
                // A new word takes one review slot, so when one word joins there are still five
                // learning entries in total.
                val learningDraw = if (newCount > 0) 4 else 5
                var added = 0
                for (w in learning) {
                    if (added >= learningDraw) break
                    // Review draws run in recorded order and skip words already added as new. At
                    // this point items holds only Play entries, so the cast holds.
                    if (items.none { (it as Item.Play).word.id == w.id }) { items.add(Item.Play(w, false)); added++ }
                }
                // The graduated word changes every 7 course days. dayIndex 15 gives slot 2, so
                // with 3 graduated words graduated[2] is added. Nothing is added once six entries
                // exist.
                if (today == graduateWeekday && graduated.isNotEmpty() && items.size < 6) {
                    val slot = (dayIndex / 7).toInt()
                    items.add(Item.Play(graduated[slot % graduated.size], false))
                }
            } else {
                // 只有一个词：直接放一次。
                for (w in recorded) { items.add(Item.Play(w, false)) }
            }
        }
        val pendingItems = pending?.let { listOf(Item.Pending(it)) } ?: emptyList()
        // playWords is taken before the pending entry is appended, so the pending word is listed
        // but never played.
        return Course(items + pendingItems, items.map { (it as Item.Play).word }, addIntervalDays)
    }
}
