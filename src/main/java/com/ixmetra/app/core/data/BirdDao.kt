/*
 * Room queries for the birds table, in which the isMain flag marks the main bird; switching it
 * needs clearMain before setMain, because setMain alone leaves the old flag set.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface BirdDao {
    /**
     * Main bird first, then ascending id.
     */
    @Query("SELECT * FROM birds ORDER BY isMain DESC, id ASC")
    suspend fun getAll(): List<Bird>

    /**
     * Null when no row is flagged.
     */
    @Query("SELECT * FROM birds WHERE isMain = 1 LIMIT 1")
    suspend fun getMain(): Bird?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(bird: Bird): Long

    @Update
    suspend fun update(bird: Bird)

    @Query("DELETE FROM birds WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("UPDATE birds SET isMain = 0")
    suspend fun clearMain()

    @Query("UPDATE birds SET isMain = 1 WHERE id = :id")
    suspend fun setMain(id: Long)

    @Query("SELECT COUNT(*) FROM birds")
    suspend fun count(): Int
}
