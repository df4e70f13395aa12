/*
 * Room DAO over the articles table. It offers a one-shot read and a Flow read, both ordered by id
 * ascending, plus a favorites query, a bulk upsert, and updates for the read and favorite flags.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ArticleDao {
    @Query("SELECT * FROM articles ORDER BY id ASC")
    suspend fun getAll(): List<ArticleEntity>

    /**
     * Room re-runs this query and emits the full list again each time the articles table changes.
     */
    @Query("SELECT * FROM articles ORDER BY id ASC")
    fun allFlow(): Flow<List<ArticleEntity>>

    @Query("SELECT * FROM articles WHERE favorite = 1 ORDER BY id ASC")
    suspend fun getFavorites(): List<ArticleEntity>

    /**
     * REPLACE deletes the conflicting row and inserts the new one. Its stored read and favorite
     * values are overwritten by those in the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(articles: List<ArticleEntity>)

    @Query("UPDATE articles SET read = 1 WHERE id = :id")
    suspend fun markRead(id: String)

    /**
     * Room stores fav as 1 or 0; an unknown id updates no row.
     */
    @Query("UPDATE articles SET favorite = :fav WHERE id = :id")
    suspend fun setFavorite(id: String, fav: Boolean)
}
