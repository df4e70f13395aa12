/*
 * DataStore preference keys: an integer for the best streak and a string for a date.
 */
package com.ixmetra.app.checkin

import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

internal val BEST_STREAK_KEY = intPreferencesKey("best_streak")

internal val RELINK_SHOWN_KEY = stringPreferencesKey("relink_shown_date")
