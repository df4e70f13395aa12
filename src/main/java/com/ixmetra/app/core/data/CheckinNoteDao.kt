/*
 * Room access to check-in notes, always scoped to one birdId and, for single reads, a date.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CheckinNoteDao {
    /**
     * REPLACE makes this an upsert: saving an existing date and birdId pair overwrites the whole
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(note: CheckinNote)

    /**
     * Returns null when that bird has no note for the date.
     */
    @Query("SELECT * FROM checkin_notes WHERE date = :date AND birdId = :birdId LIMIT 1")
    suspend fun getByDate(date: String, birdId: Long): CheckinNote?

    @Query("SELECT * FROM checkin_notes WHERE birdId = :birdId")
    suspend fun getAll(birdId: Long): List<CheckinNote>
}
