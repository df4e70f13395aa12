package com.ixmetra.app.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 鸟的回应录音记录
 */
@Entity(tableName = "bird_responses")
data class BirdResponse(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val wordId: String,
    val date: String,
    val filePath: String,
    val durationMs: Int = 0
)
