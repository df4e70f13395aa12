/*
 * Room entity for the word table: one row per word, keyed by a string id, with display order, an
 * optional recording, and mastery, favorite and mimicking flags.
 */
package com.ixmetra.app.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Timestamps are strings, so WordDao compares them as text.
 */
@Entity(tableName = "word")
data class Word(
    @PrimaryKey val id: String,
    val text: String,
    val stage: Int,
    val sortOrder: Int,
    val recordPath: String? = null,
    val recordDurationMs: Int? = null,
    val firstPlayedAt: String? = null,
    val addedAt: String? = null,
    val spoken: Boolean = false,          // 是否掌握（一次性："我会了"）
    val spokenAt: String? = null,         // 掌握标记时间
    val learnedDays: Int = 0,             // 学习天数
    val favorite: Boolean = false,        // 喜欢（收藏）
    val markMimicking: Boolean = false    // 标注本词有模仿（单词级标注）
)
