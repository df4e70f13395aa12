/*
 * Room row for a feed post, keyed by a caller-supplied string id.
 */
package com.ixmetra.app.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * likes and comments are stored counts, with no Room relation to rows in the comments table.
 */
@Entity(tableName = "posts")
data class Post(
    @PrimaryKey val id: String,
    val content: String,
    val images: String? = null,
    val location: String = "",
    val topic: String = "",
    val mood: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val createdAt: String,
    val birdName: String,
    val birdAvatar: String = ""
)
