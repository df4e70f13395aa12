/*
 * Room entity for the achievements table, keyed by a string id. An achievement starts uncollected,
 * and collectedDate stays null until it is set.
 */
package com.ixmetra.app.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "achievements")
data class Achievement(
    @PrimaryKey val id: String,
    val title: String,
    val desc: String,
    val icon: String,
    val group: String,
    val condition: String,   // 人类可读的达成条件
    val collected: Boolean = false,               // 用户是否已领/收
    val collectedDate: String? = null,
)
