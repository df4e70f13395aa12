package com.ixmetra.app.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * date alone is the key, so there is at most one checkin row per date, whatever its birdId.
 */
@Entity(tableName = "checkins")
data class Checkin(
    @PrimaryKey val date: String,
    val status: String,
    val birdId: Long? = null,
    val type: String = "perfect",
)
