/*
 * Room queries over the word table. Reads return whole rows, ordered by sortOrder where order
 * matters. Updates target one word by id and change nothing if that id is missing.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WordDao {

    /**
     * Ties in sortOrder come back in no fixed order.
     */
    @Query("SELECT * FROM word ORDER BY sortOrder ASC")
    suspend fun getAll(): List<Word>

    @Query("SELECT * FROM word WHERE recordPath IS NOT NULL")
    suspend fun getRecorded(): List<Word>

    @Query("SELECT * FROM word WHERE id = :id")
    suspend fun getById(id: String): Word?

    @Query("""
        UPDATE word SET recordPath = :path, recordDurationMs = :durationMs, addedAt = :addedAt
        WHERE id = :id
    """)
    /**
     * Sets path, duration and addedAt together. clearRecorded resets only path and duration and
     * leaves addedAt as it was.
     */
    suspend fun markRecorded(id: String, path: String, durationMs: Int, addedAt: String)

    @Query("UPDATE word SET recordPath = NULL, recordDurationMs = NULL WHERE id = :id")
    suspend fun clearRecorded(id: String)

    // "我会了"：仅标记掌握，不提升复习阶段
    @Query("UPDATE word SET spoken = 1, spokenAt = :at WHERE id = :id")
    suspend fun markSpoken(id: String, at: String)

    /**
     * Undoes markSpoken but keeps learnedDays. NULL or negative values are lifted to 0, so -3
     * becomes 0 and 5 stays 5.
     */
    @Query("""
        UPDATE word
        SET spoken = 0,
            spokenAt = NULL,
            learnedDays = MAX(COALESCE(learnedDays, 0), 0)
        WHERE id = :id
    """)
    suspend fun unmarkSpoken(id: String)

    @Query("UPDATE word SET learnedDays = :days WHERE id = :id")
    suspend fun updateLearnedDays(id: String, days: Int)

    @Query("SELECT COUNT(*) FROM word WHERE spoken = 1")
    suspend fun countSpoken(): Int

    // 只保留最早的首次播放日期
    @Query("""
        UPDATE word SET firstPlayedAt = :date
        WHERE id = :id AND (firstPlayedAt IS NULL OR firstPlayedAt > :date)
    """)
    /**
     * The comparison is string order, so it picks the earliest date only if every stored date uses
     * one sortable format.
     */
    suspend fun touchFirstPlayed(id: String, date: String)

    /**
     * Rows whose id already exists are skipped, not updated. Recordings, flags and progress on
     * existing words survive a repeated insert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertAll(words: List<Word>)

    @Query("SELECT COUNT(*) FROM word")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM word WHERE recordPath IS NOT NULL")
    suspend fun countRecorded(): Int

    @Query("UPDATE word SET favorite = :fav WHERE id = :id")
    suspend fun setFavorite(id: String, fav: Boolean)

    @Query("SELECT * FROM word WHERE favorite = 1 ORDER BY sortOrder ASC")
    suspend fun getFavorites(): List<Word>

    @Query("UPDATE word SET markMimicking = :mark WHERE id = :id")
    suspend fun setMimicking(id: String, mark: Boolean)
}
