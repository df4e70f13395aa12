/*
 * Room table row holding one check-in note for a date and a bird.
 */
package com.ixmetra.app.core.data

import androidx.room.Entity

/**
 * Date plus birdId form the key, so a bird has at most one note per date; birdId is 0 when not
 * given.
 */
@Entity(tableName = "checkin_notes", primaryKeys = ["date", "birdId"])
data class CheckinNote(
    val date: String,
    val photoPath: String? = null,
    val noteText: String = "",
    val updatedAt: String? = null,
    val photoPaths: String? = null,
    val birdId: Long = 0L,
    val title: String = "",
    val mood: String = "",
    val tags: String? = null,
    val location: String = "",
    val weather: String = "",
)
