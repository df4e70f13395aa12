@file:JvmName("CheckinViewModelKt")

package com.ixmetra.app.checkin

import androidx.datastore.preferences.core.intPreferencesKey

internal val BEST_STREAK_KEY = intPreferencesKey("best_streak")

/**
 * DataStore persists key names, so renaming one loses previously stored values.
 */
internal val RELINK_SHOWN_KEY = androidx.datastore.preferences.core.stringPreferencesKey("relink_shown_date")
