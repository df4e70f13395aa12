package com.ixmetra.app.achievement

/** 单个成就的数据。 */
data class AchievementItem(
    val id: String,
    val title: String,
    val desc: String,
    val icon: String,
    val group: String,
    val condition: String,
    val collected: Boolean,
    val collectedDate: String? = null
)
