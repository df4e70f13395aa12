/*
 * Turns a hatch date and a species string into the bird's age in days, its golden teaching window
 * and the text shown for it. ageDays feeds both defaultAddSpeed and status. Both read the window
 * from startDayFor and endDayFor, so changing a window bound moves the add-speed and stage
 * boundaries together. Every function takes today as a parameter, so results are fixed under test.
 */
package com.ixmetra.app.core.domain

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 教语黄金期计算——纯函数，可单测。
 *
 * 品种："八哥" / "鹩哥" / "其他"（按八哥节奏估算，提示可改）。
 */
object GoldenPeriodCalculator {

    /**
     * Only the exact string "鹩哥" gets the 105..240 window. "八哥", "其他" and any other value get
     * 45..180.
     */
    fun startDayFor(species: String): Int = if (species == "鹩哥") 105 else 45
    fun endDayFor(species: String): Int = if (species == "鹩哥") 240 else 180

    /** 默认入榜节奏（按日龄推荐）。hatchDate 为 yyyy-MM-dd，缺失 → "infant"。 */
    fun defaultAddSpeed(species: String, hatchDate: String?, today: LocalDate = LocalDate.now()): String {
        if (hatchDate == null) return "infant"
        val age = ageDays(hatchDate, today)
        if (age < 90) return "infant"                                  // 3 个月内
        // A bird under 90 days stays "infant" even inside the window. Otherwise the window end
        // decides: a 八哥 aged 120 days gets "accelerated", and at 200 days it gets "slow".
        return if (age <= endDayFor(species)) "accelerated" else "slow" // 黄金期内 / 黄金期后
    }

    /** 鸟日龄天数（出壳到今天）。 */
    fun ageDays(hatchDate: String, today: LocalDate = LocalDate.now()): Long =
        ChronoUnit.DAYS.between(LocalDate.parse(hatchDate), today)

    data class Status(
        val stage: Stage,
        val title: String,
        val bigDays: String,       // 「──」或剩余天数
        val progress: Float,       // 0..1
        val note: String,
        val startDay: Int,
        val endDay: Int,
        val learnDays: Int?,       // 已开始教的天数 = 日龄-startDay；null=还没开始
    )

    enum class Stage { NOT_STARTED, GOLDEN, SLOW }

    /**
     * A missing hatch date short-circuits to NOT_STARTED with learnDays null. Otherwise age picks
     * the stage, and learnDays is age minus start, clamped at zero.
     */
    fun status(species: String, hatchDate: String?, today: LocalDate = LocalDate.now()): Status {
        if (hatchDate == null) return Status(Stage.NOT_STARTED, "黄金期倒计时", "──", 0f,
            "还没填出壳日期，点这里补上", startDayFor(species), endDayFor(species), null)
        val age = ageDays(hatchDate, today)
        val isHillMyna = species == "鹩哥"
        val start = startDayFor(species); val end = endDayFor(species)
        val bgNote = if (species == "其他") "其他鸟种按八哥节奏估算，可在档案里改成八哥/鹩哥。" else ""
        return when {
            age < start -> Status(Stage.NOT_STARTED, "还没到教语时间", "──", 0f,
                if (isHillMyna) "鹩哥学话晚，出壳3个半月才开始教。先把鸟养壮，每天喂食时叫它名字混脸熟。"
                else "小鸟还没到学话的时候（八哥出壳45天左右开始），先把它养壮，每天喂食时叫它名字混脸熟。",
                start, end, null)
            // bigDays counts the days left to the window end, and progress is the share of the
            // window already passed. A 八哥 aged 90 shows 90 days left and a progress of
            // (90-45)/(180-45) ≈ 0.33.
            age <= end -> Status(Stage.GOLDEN, "黄金期倒计时", (end - age).toString(),
                ((age - start).toFloat() / (end - start)).coerceIn(0f, 1f),
                if (age < 90) "出壳45天~3个月先磨耳朵：每天放录音混耳熟，先不急着加新词。" +
                              "3个月起正式学新词。" + bgNote
                else if (isHillMyna) "鹩哥从出壳3个半月起算，4~6个月是高峰，这阵子一天都别耽误！" + bgNote
                else "3个月起正式学新词，4~6个月是高峰（八哥2~4个月），这阵子一天都别耽误！" + bgNote,
                start, end, (age - start).toInt().coerceAtLeast(0))
            // Only an exact "八哥" aged 181..240 gets the sprint stage. "其他" moves straight from the
            // window to the slow class, where no bgNote is appended.
            age <= 240 && species == "八哥" -> Status(Stage.SLOW, "黄金期冲刺", "──", 1f,
                "换毛结束后的半年记忆最好，加把劲，以后学得就慢了。课程已放慢节奏，坚持天天放。" + bgNote,
                start, end, (age - start).toInt().coerceAtLeast(0))
            else -> Status(Stage.SLOW, "慢速班", "──", 1f,
                "成鸟学语慢，但每天坚持也能学，别放弃。课程会自动放慢节奏。",
                start, end, (age - start).toInt().coerceAtLeast(0))
        }
    }

    /** 开口预期文案。 */
    fun openExpectText(species: String): String =
        if (species == "鹩哥")
            "多数鹩哥从开始教算起 1~2 个月开口，说话更清楚、普遍比八哥早一点。坚持每天教，开口那天你会吓一跳。"
        else
            "多数八哥从开始教算起 1~3 个月开口，有早有晚——有的鸟换完毛才突然开口，别急。坚持每天教，开口那天你会吓一跳。"
}
