/*
 * Room access to posts: read all, insert or replace one or many, count rows and delete by id.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PostDao {
    /**
     * createdAt is a String, so newest first follows its text order.
     */
    @Query("SELECT * FROM posts ORDER BY createdAt DESC")
    suspend fun getAll(): List<Post>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(post: Post)

    /**
     * Any post whose id already exists is overwritten, so a batch can refresh stored posts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(posts: List<Post>)

    @Query("SELECT COUNT(*) FROM posts")
    suspend fun count(): Int

    /**
     * A missing id matches no rows and changes nothing.
     */
    @Query("DELETE FROM posts WHERE id = :id")
    suspend fun delete(id: String)
}
