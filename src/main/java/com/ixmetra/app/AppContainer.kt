package com.ixmetra.app

import android.provider.Settings
import com.ixmetra.app.core.data.ArticleRepository
import com.ixmetra.app.core.data.BirdTalkDatabase
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.net.Api
import com.ixmetra.app.core.update.UpdateManager

/**
 * Manual dependency container; every dependency is created lazily on first use.
 */
class AppContainer(private val app: App) {

    val settings: SettingsStore by lazy { SettingsStore(app) }
    /**
     * The database is opened on first access to it or to a repository built on it.
     */
    val database: BirdTalkDatabase by lazy { BirdTalkDatabase.create(app) }
    val wordRepository: WordRepository by lazy { WordRepository(database, app) }
    val articleRepository: ArticleRepository by lazy { ArticleRepository(database) }
    val updateManager: UpdateManager by lazy { UpdateManager(app, settings) }

    /** Device id (ANDROID_ID); stored in settings on first use and read from there afterwards. */
    suspend fun deviceId(): String {
        val s = settings.snapshot()
        val existing = s[SettingsKeys.DEVICE_ID]
        // Once stored, this id is returned as is; ANDROID_ID is not read again.
        if (existing != null) return existing
        val androidId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        settings.setString(SettingsKeys.DEVICE_ID, androidId)
        return androidId
    }

    /** Re-verify a cached unlock token with the server. An "unknown" status drops the
     *  token; a null result (no answer) changes nothing. */
    suspend fun verifyUnlock() {
        val s = settings.snapshot()
        // Without a cached token nothing is checked and no request is sent.
        if (s[SettingsKeys.UNLOCK_TOKEN] == null) return
        // On first use deviceId also stores the id in settings.
        val r = Api.checkStatus(deviceId()) ?: return
        // Other statuses, and "unlocked" with a null token, keep the current token.
        when (r.status) {
            "unlocked" -> r.token?.let { settings.setString(SettingsKeys.UNLOCK_TOKEN, it) }
            "unknown" -> settings.update { it.remove(SettingsKeys.UNLOCK_TOKEN) }
        }
    }

    /** Merge the cloud word list into the local pool (silent; null = nothing fetched). */
    suspend fun mergeWordlist() {
        val words = Api.wordlist() ?: return
        wordRepository.mergeRemoteWords(words)
    }
}
