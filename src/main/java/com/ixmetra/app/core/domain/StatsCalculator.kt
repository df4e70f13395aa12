/*
 * Turns a user's words, play records and check-ins into one Stats snapshot: experience points and
 * a capped level, today's practice time and distinct words, and whether anything was played in the
 * last week. calculate keeps no state, so each call depends only on its arguments.
 */
package com.ixmetra.app.core.domain

import com.ixmetra.app.core.data.Checkin
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.data.WordPlay
import java.time.LocalDate

object StatsCalculator {

    /**
     * Indexed by level, which runs from 1 to 10, so entry 0 is never read.
     */
    val LEVEL_NAMES = listOf(
        "", "养鸟新手", "学语学徒", "训语新秀", "训鸟能手", "训鸟达人",
        "学语专家", "训语大师", "训鸟宗师", "鸟语通才", "学舌大师",
    )

    fun calculate(
        words: List<Word>,
        plays: List<WordPlay>,
        checkins: List<Checkin>,
        today: LocalDate,
    ): Stats {
        val recordedWords = words.count { it.recordPath != null }
        val spokenWords = words.count { it.spoken }
        val checkinDays = checkins.count { it.status == "learned" }

        // Weights are 10 per recorded word, 5 per learned check-in and 20 per spoken word; 3
        // recorded, 4 check-ins and 1 spoken give 30 + 20 + 20 = 70.
        val exp = recordedWords * 10 + checkinDays * 5 + spokenWords * 20
        // Each 100 exp adds one level up to 10, so 70 exp is level 1 and 950 is level 10.
        val level = (exp / 100 + 1).coerceAtMost(10)

        // A play counts as today's only if its date string equals today's ISO form exactly.
        val todayPlays = plays.filter { it.date == today.toString() }

        // expToNext is the exp left to the next hundred, so 70 exp gives 30. todayWords counts
        // distinct word ids, so replays of one word count once.
        return Stats(
            level = level,
            levelName = LEVEL_NAMES[level],
            exp = exp,
            expToNext = if (level < 10) 100 - (exp % 100) else 0,
            todayDurationMs = todayPlays.sumOf { it.durationMs.toLong() },
            todayWords = todayPlays.map { it.wordId }.distinct().size,
            recordedWords = recordedWords,
            spokenWords = spokenWords,
            checkinDays = checkinDays,
            // Any play within the last 7 days (ISO dates compare lexicographically)
            trainingStatus = if (plays.any { it.date >= today.minusDays(6).toString() })
                TrainingStatus.TRAINING else TrainingStatus.IDLE,
        )
    }

    data class Stats(
        val level: Int,
        val levelName: String,
        val exp: Int,
        val expToNext: Int,
        val todayDurationMs: Long,
        val todayWords: Int,
        val recordedWords: Int,
        val spokenWords: Int,
        val checkinDays: Int,
        val trainingStatus: TrainingStatus,
    )

    /**
     * TRAINING when any play is dated within the last seven days including today.
     */
    enum class TrainingStatus { TRAINING, IDLE }
}
