package com.ixmetra.app.ui

/** 最近的一条记录 */
data class RecentNote(
    val date: String,
    val timeLabel: String,
    val text: String,
    val photoPath: String?,
)
