/*
 * Room entity with one row per word per day, keyed by word id and date together.
 */
package com.ixmetra.app.core.data

import androidx.room.Entity

// 每个单词每天的播放统计
@Entity(
    tableName = "word_play",
    primaryKeys = ["wordId", "date"]
)
data class WordPlay(
    val wordId: String,
    val date: String,           // 播放日期
    val durationMs: Int = 0     // 当天累计播放时长
)
