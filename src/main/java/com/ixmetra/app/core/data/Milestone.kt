/*
 * Room row recording a dated milestone with an optional photo path.
 */
package com.ixmetra.app.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "milestones")
data class Milestone(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: String,
    val title: String,
    val photoPath: String? = null
)
