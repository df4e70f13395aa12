package com.ixmetra.app.core.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.ixmetra.app.App
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.net.Api
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-app update: prompt, download, verify and install via PackageInstaller.
 *
 * States are exposed through [ui].
 */
class UpdateManager(
    private val context: Context,
    private val settings: SettingsStore,
) {
    sealed interface UiState {
        object Hidden : UiState
        data class Prompt(val info: Api.VersionInfo) : UiState
        data class Downloading(val percent: Int?) : UiState
        data class Failed(val info: Api.VersionInfo, val errorCode: Int = 0) : UiState
    }

    private val _ui = MutableStateFlow<UiState>(UiState.Hidden)
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /** Update dot shown while a newer version is pending. */
    private val _hasNew = MutableStateFlow(false)
    val hasNew: StateFlow<Boolean> = _hasNew.asStateFlow()

    /** Version being installed; used to report a late install failure. */
    private var lastInfo: Api.VersionInfo? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // Restore the dot when a stored version code is newer than the installed one.
        scope.launch {
            val dotVersion = settings.snapshot()[SettingsKeys.UPDATE_DOT] ?: 0
            if (dotVersion > context.installedVersion) _hasNew.value = true
        }
    }

    private val apkFile: File
        get() = File(context.cacheDir, "update").apply { mkdirs() }.let { File(it, "birdtalk_update.apk") }

    /** Shows the update prompt when a newer version exists; never installs on its own. */
    suspend fun checkOnLaunch() {
        if (_ui.value !is UiState.Hidden) return
        val info = Api.version() ?: return
        if (info.versionCode <= context.installedVersion) return
        setDot(info)
        _ui.value = UiState.Prompt(info)
    }

    /** Silent check: no UI, no download — only sets the update dot.
     *  Returns true when a newer version exists. */
    suspend fun checkSilently(): Boolean {
        val info = Api.version() ?: return false
        if (info.versionCode <= context.installedVersion) return false
        setDot(info)
        return true
    }

    /** Pop the update overlay on demand — never auto-downloads. */
    fun showPrompt(info: Api.VersionInfo) {
        if (_ui.value is UiState.Downloading || _ui.value is UiState.Prompt) return
        scope.launch { clearDot() } // clear the update dot
        _ui.value = UiState.Prompt(info)
    }

    private suspend fun setDot(info: Api.VersionInfo) {
        _hasNew.value = true
        settings.setInt(SettingsKeys.UPDATE_DOT, info.versionCode)
    }

    private suspend fun clearDot() {
        _hasNew.value = false
        settings.setInt(SettingsKeys.UPDATE_DOT, 0)
    }

    fun dismiss() {
        val cur = _ui.value
        if (cur is UiState.Prompt && cur.info.force) return // cannot close a force update
        _ui.value = UiState.Hidden
        scope.launch { clearDot() }
    }

    fun startDownload(info: Api.VersionInfo) {
        if (_ui.value is UiState.Downloading) return
        lastInfo = info
        _ui.value = UiState.Downloading(null)
        scope.launch {
            apkFile.delete()
            // Silent retry, up to 3 attempts.
            var ok = false
            for (attempt in 1..3) {
                if (attempt > 1) _ui.value = UiState.Downloading(null)
                ok = try {
                    downloadApk(info.apkUrl, apkFile, info.sha256) { done, total ->
                        _ui.value = UiState.Downloading(if (total > 0) (done * 100 / total).toInt() else null)
                    }
                } catch (_: Exception) { false }
                if (ok) break
            }
            if (!ok) { apkFile.delete(); fail(info, errorCode = 0, code = "DOWNLOAD_FAILED"); return@launch }

            // Structural verify: a corrupt/tampered APK must NEVER reach
            // the PackageInstaller. Check package name + newer versionCode.
            val verifyFail = verifyApk(apkFile)
            if (verifyFail != null) {
                apkFile.delete()
                fail(info, errorCode = 0, code = "VERIFY_$verifyFail"); return@launch
            }

            val result = install(apkFile)
            apkFile.delete()
            if (result == null) {
                _ui.value = UiState.Hidden // success → system installer dialog is the confirmation
            } else {
                fail(info, errorCode = result, code = "INSTALL_FAILED_$result"); return@launch
            }
        }
    }

    /** Shows the failure and reports it (best-effort, never blocks UX). */
    private suspend fun fail(info: Api.VersionInfo, errorCode: Int, code: String) {
        _ui.value = UiState.Failed(info, errorCode)
        runCatching {
            val app = context.applicationContext as? App ?: return
            Api.sendFeedback(
                "App内更新失败：0.3.8→${info.versionName}，错误码=$code",
                "", app.container.deviceId(),
            )
        }
    }

    /** Handles a late asynchronous install result; null means success. */
    fun onInstallResult(errorCode: Int?) {
        if (errorCode == null) _ui.value = UiState.Hidden
        else lastInfo?.let { scope.launch { fail(it, errorCode, "INSTALL_FAILED_$errorCode") } } ?: run {
            _ui.value = UiState.Hidden
        }
    }

    /** Returns null if the APK looks like a legitimate, newer IxmeTra build; else a reason tag. */
    private fun verifyApk(apk: File): String? = try {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)
            ?: return "PARSE_FAIL"
        if (info.packageName != "com.ixmetra.app") return "WRONG_PKG_${info.packageName}"
        @Suppress("DEPRECATION")
        if (info.versionCode <= context.installedVersion) return "NOT_NEWER_${info.versionCode}"
        null
    } catch (_: Exception) { "PARSE_EXCEPTION" }

    /** Returns null on success, or the numeric INSTALL_FAILED_* code on failure. */
    private fun install(apk: File): Int? {
        var session: PackageInstaller.Session? = null
        return try {
            val pm = context.packageManager
            if (!pm.canRequestPackageInstalls()) return ERR_NEED_INSTALL_PERMISSION
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply { setAppPackageName("com.ixmetra.app") }
            val sessionId = pm.packageInstaller.createSession(params)
            val opened = pm.packageInstaller.openSession(sessionId)
            session = opened
            opened.openWrite("birdtalk_update", 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) } }
            val intent = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, UpdateInstallReceiver::class.java)
                    .setAction(UpdateInstallReceiver.ACTION_INSTALL_RESULT)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId),
                // Mutable, so the installer can fill in EXTRA_STATUS for the receiver.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            opened.commit(intent.intentSender)
            opened.close()
            null
        } catch (_: Exception) {
            session?.let { runCatching { it.abandon() } }
            1
        }
    }

    companion object {
        /** Returned by install when the app may not request package installs. */
        const val ERR_NEED_INSTALL_PERMISSION = -99
    }

    /** Returns true when the downloaded bytes match [expectedSha] (or no checksum is provided). */
    private fun downloadApk(url: String, dest: File, expectedSha: String, onProgress: (Long, Long) -> Unit): Boolean {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 30_000
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36",
            )
            setRequestProperty("Accept", "*/*")
        }
        return try {
            if (conn.responseCode !in 200..299) return false
            val total = conn.contentLength.toLong()
            val md = if (expectedSha.isNotEmpty()) MessageDigest.getInstance("SHA-256") else null
            var read = 0L
            dest.outputStream().use { out ->
                conn.inputStream.use { input ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        out.write(buf, 0, n)
                        md?.update(buf, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
            // A mid-stream drop yields read<total with no exception; validate instead of trusting it.
            if (total > 0 && read != total) { dest.delete(); return false }
            if (md == null) return true // no checksum published — size-validated above, accepted
            val got = md.digest().joinToString("") { "%02x".format(it) }
            val ok = got == expectedSha
            if (!ok) dest.delete()
            ok
        } catch (e: Exception) {
            dest.delete()
            false
        } finally {
            conn.disconnect()
        }
    }
}

/** The installed version code, as the manifest declares it. */
@Suppress("DEPRECATION")
internal val Context.installedVersion: Int
    get() = packageManager.getPackageInfo(packageName, 0).versionCode
