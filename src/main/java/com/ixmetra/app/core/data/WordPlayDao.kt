/*
 * Room queries over per-day play rows. insert followed by updateDurationMs accumulates a day's
 * play time. The other queries count days or words and list play dates.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WordPlayDao {

    @Query("SELECT * FROM word_play")
    suspend fun getAll(): List<WordPlay>

    /**
     * IGNORE leaves an existing (wordId, date) row untouched. Time is added only through
     * updateDurationMs, which does nothing if the row is absent, so insert must run first.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(play: WordPlay)

    @Query("""
        UPDATE word_play SET durationMs = durationMs + :durationMs
        WHERE wordId = :wordId AND date = :date
    """)
    suspend fun updateDurationMs(wordId: String, date: String, durationMs: Int)

    // 某个单词总共在几天播放过
    @Query("SELECT COUNT(DISTINCT date) FROM word_play WHERE wordId = :wordId")
    suspend fun countDaysByWord(wordId: String): Int

    // 某个单词总共播放次数
    @Query("SELECT COUNT(*) FROM word_play WHERE wordId = :wordId")
    suspend fun countPlaysByWord(wordId: String): Int

    // 某天播放过的所有 wordId
    @Query("SELECT DISTINCT wordId FROM word_play WHERE date = :date")
    suspend fun getPlayedWordIdsOn(date: String): List<String>

    @Query("SELECT * FROM word_play WHERE wordId = :wordId")
    suspend fun getByWord(wordId: String): List<WordPlay>

    /**
     * BETWEEN includes both ends and compares strings, so start and end must use the same format
     * as the stored dates.
     */
    @Query("SELECT DISTINCT date FROM word_play WHERE date BETWEEN :start AND :end ORDER BY date ASC")
    suspend fun getDatesInRange(start: String, end: String): List<String>

    // 某天播放过的单词数
    @Query("SELECT COUNT(DISTINCT wordId) FROM word_play WHERE date = :date")
    suspend fun countPlayedWordsOn(date: String): Int
}
