/*
 * Room row for a comment linked to a post through its postId string.
 */
package com.ixmetra.app.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "comments")
data class Comment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val postId: String,
    val text: String,
    val createdAt: String,
    val userName: String
)
