package com.ixmetra.app.core.data

import androidx.room.Entity

/**
 * date and birdId are the key, so there is at most one checkin row per date for each bird.
 */
@Entity(tableName = "checkins", primaryKeys = ["date", "birdId"])
data class Checkin(
    val date: String,
    val status: String,
    val birdId: Long = 0L,
    val type: String = "perfect",
)
