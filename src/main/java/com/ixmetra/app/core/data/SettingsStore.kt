/*
 * Wraps the settings DataStore: flow emits each new Preferences snapshot, snapshot reads the
 * current one once, and update runs a transform inside a single edit that the typed setters build
 * on.
 */
package com.ixmetra.app.core.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * 设备本地设置读写。
 */
class SettingsStore(private val context: Context) {

    val flow: Flow<Preferences> = context.dataStore.data

    suspend fun snapshot(): Preferences = context.dataStore.data.first()

    /**
     * Keys changed within one transform are committed together, and the transform is a plain
     * function, so it cannot suspend.
     */
    suspend fun update(transform: (MutablePreferences) -> Unit) {
        context.dataStore.edit { transform(it) }
    }

    suspend fun setInt(key: Preferences.Key<Int>, value: Int) = update { it[key] = value }
    suspend fun setBool(key: Preferences.Key<Boolean>, value: Boolean) = update { it[key] = value }
    suspend fun setString(key: Preferences.Key<String>, value: String) = update { it[key] = value }
    suspend fun setLong(key: Preferences.Key<Long>, value: Long) = update { it[key] = value }
}
