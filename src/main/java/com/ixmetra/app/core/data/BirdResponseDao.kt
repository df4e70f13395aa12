/*
 * Stores bird response recordings and lists those for one word id, newest insert first by
 * descending id.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface BirdResponseDao {
    @Query("SELECT * FROM bird_responses WHERE wordId = :wordId ORDER BY id DESC")
    suspend fun getByWord(wordId: String): List<BirdResponse>

    @Insert
    suspend fun insert(response: BirdResponse)
}
