/*
 * Room DAO over the achievements table. It offers suspend reads of all rows or one row by id, a
 * bulk upsert, a row count, and an update that marks a row collected.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AchievementDao {
    @Query("SELECT * FROM achievements")
    suspend fun getAll(): List<Achievement>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM achievements WHERE id = :id")
    suspend fun getById(id: String): Achievement?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(achievements: List<Achievement>)

    /**
     * Writes 1 into collected along with the given date. An unknown id changes no row.
     */
    @Query("UPDATE achievements SET collected = 1, collectedDate = :date WHERE id = :id")
    suspend fun markCollected(id: String, date: String)

    @Query("SELECT COUNT(*) FROM achievements")
    suspend fun count(): Int
}
