/*
 * Room access for adding, listing and deleting comments on posts.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CommentDao {
    @Insert
    suspend fun insert(comment: Comment)

    /**
     * Oldest first, ordered by the createdAt string's text order.
     */
    @Query("SELECT * FROM comments WHERE postId = :postId ORDER BY createdAt ASC")
    suspend fun getByPost(postId: String): List<Comment>

    @Query("DELETE FROM comments WHERE id = :id")
    suspend fun deleteById(id: Long)
}
