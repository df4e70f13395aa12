/*
 * Room access to insert milestones and read them all, latest date first.
 */
package com.ixmetra.app.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface MilestoneDao {
    @Insert
    suspend fun insert(milestone: Milestone)

    /**
     * date is a String, so the order follows its text comparison.
     */
    @Query("SELECT * FROM milestones ORDER BY date DESC")
    suspend fun getAll(): List<Milestone>
}
