/*
 * Gathers the words, the main bird and the speed setting from the repository and preferences, then
 * passes them to CoursePlanner.compose. Words with a recording form the recorded list, and the
 * first word without one is the word being learned. The bird's creation date supplies both the day
 * count and the starting weekday.
 */
package com.ixmetra.app.course

import androidx.datastore.preferences.core.Preferences
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.domain.CoursePlanner
import com.ixmetra.app.core.domain.GoldenPeriodCalculator
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 从仓库拼装 [CoursePlanner] 所需的入参。
 */
object CourseBuilder {

    /** 读速度档；未设置按鸟种/阶段由 [GoldenPeriodCalculator] 推荐。 */
    suspend fun speedOrDefault(repo: WordRepository, prefs: Preferences): String =
        prefs.get(SettingsKeys.ADD_SPEED)
            ?: repo.mainBird().let { bird ->
                GoldenPeriodCalculator.defaultAddSpeed(bird?.species ?: "八哥", bird?.hatchDate)
            }

    suspend fun build(repo: WordRepository, prefs: Preferences): CoursePlanner.Course {
        val words = repo.getAllWords()
        val recorded = words.filter { it.recordPath != null }
        val learning = words.firstOrNull { it.recordPath == null }
        val bird = repo.mainBird()
        // Counts days inclusively from the first ten characters of createdAt, so a bird created
        // today gives 1. An unparsable date or a missing bird also gives 1.
        val ageDay = bird?.let {
            runCatching {
                ChronoUnit.DAYS.between(LocalDate.parse(it.createdAt.take(10)), LocalDate.now()) + 1
            }.getOrNull()
        }?.coerceAtLeast(1)
            ?: 1L
        // Any speed value other than infant or accelerated falls to a cap of 7.
        val dayCap = when (speedOrDefault(repo, prefs)) {
            "infant" -> 10
            "accelerated" -> 3
            else -> 7
        }
        val startDow = bird?.let {
            runCatching { LocalDate.parse(it.createdAt.take(10)).dayOfWeek }.getOrNull()
        } ?: DayOfWeek.MONDAY
        return CoursePlanner.compose(
            recorded, learning, ageDay, dayCap, LocalDate.now().dayOfWeek, startDow,
        )
    }

}
