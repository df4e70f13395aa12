package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CheckinDao {
    /**
     * REPLACE deletes the row that has the same date and birdId, and then inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(checkin: Checkin)

    /**
     * Rows from before birdId existed were given the main bird's id by MIGRATION_11_12, so these
     * queries return them under that bird.
     */
    @Query("SELECT * FROM checkins WHERE date = :date AND birdId = :birdId LIMIT 1")
    suspend fun getByDate(date: String, birdId: Long): Checkin?

    @Query("SELECT * FROM checkins WHERE birdId = :birdId AND date BETWEEN :start AND :end ORDER BY date")
    suspend fun getRange(start: String, end: String, birdId: Long): List<Checkin>

    /**
     * Dates are compared and ordered as text, so BETWEEN is inclusive on both ends and the order
     * follows string comparison.
     */
    @Query("SELECT * FROM checkins WHERE birdId = :birdId ORDER BY date")
    suspend fun getAll(birdId: Long): List<Checkin>
}
