/*
 * Holds one timeline entry: a date, a title, and flags for what content it has. Every flag
 * defaults to false. The note date and photo path default to null.
 */
package com.ixmetra.app.checkin

data class TimelineItem(
    val date: String,
    val title: String,
    val hasPhoto: Boolean = false,
    val hasNote: Boolean = false,
    val hasSentence: Boolean = false,
    val hasActivity: Boolean = false,
    val isMilestone: Boolean = false,
    val noteDate: String? = null,
    val photoPath: String? = null
)
