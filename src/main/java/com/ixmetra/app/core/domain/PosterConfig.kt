/*
 * Keeps one QR link in private preferences: qrUrl returns it or the default, and saveQrUrl stores
 * a trimmed value of 1 to 200 characters.
 */
package com.ixmetra.app.core.domain

import android.content.Context

/**
 * 海报二维码链接配置。
 *
 * SharedPreferences 持久化，未保存时使用默认链接。
 */
object PosterConfig {
    private const val PREFS = "poster_config"
    private const val KEY_URL = "qr_url"
    const val DEFAULT_QR_URL = "https://203.0.113.10/sss/"

    fun qrUrl(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The fallback keeps the result non-null, since getString is nullable.
        return sp.getString(KEY_URL, DEFAULT_QR_URL) ?: DEFAULT_QR_URL
    }

    /**
     * 保存二维码链接。空白或超长则拒绝。
     * @return 是否保存成功
     */
    fun saveQrUrl(context: Context, url: String): Boolean {
        val trimmed = url.trim()
        // Length is checked after trimming, so "  a  " saves as "a".
        if (trimmed.isEmpty() || trimmed.length > 200) return false
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply writes asynchronously, so true means accepted, not yet on disk.
        sp.edit().putString(KEY_URL, trimmed).apply()
        return true
    }
}
