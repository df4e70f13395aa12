package com.ixmetra.app.core.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 服务端接口。基址来自设置（R.string.api_base_url），由 App 启动时填入。
 * 读接口取不到应答时返回 null；反馈被服务端拒绝时抛 [ApiException]。
 */
object Api {

    var baseUrl: String = ""

    class ApiException(val error: String) : Exception(error)

    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val notes: String,
        val apkUrl: String,
        val sha256: String,
        val force: Boolean,
    )

    data class RemoteWord(val id: String, val text: String, val stage: Int)

    data class RemoteArticle(
        val id: String,
        val title: String,
        val summary: String,
        val coverEmoji: String,
        val body: String,
        val tipLabel: String,
        val tipTarget: String,
        val sortOrder: Int,
        val category: String,
        val views: String,
        val readMinutes: Int,
        val coverUrl: String,
        val authorName: String,
        val authorTitle: String,
        val authorAvatar: String,
        val authorDate: String,
        val relatedArticles: String?,
        val tags: String,
    )

    data class StatusResult(val status: String, val token: String?)

    /** 服务端是否在线。 */
    suspend fun health(): Boolean = get("/health")?.optBoolean("ok") == true

    suspend fun version(): VersionInfo? = get("/version")?.let {
        VersionInfo(
            it.getInt("versionCode"), it.getString("versionName"), it.optString("notes"),
            it.getString("apkUrl"), it.optString("sha256"), it.optBoolean("force"),
        )
    }

    suspend fun wordlist(): List<RemoteWord>? = get("/wordlist")?.getJSONArray("words")?.let { arr ->
        objects(arr).map { RemoteWord(it.optString("id"), it.getString("text"), it.optInt("stage", 1)) }
    }

    suspend fun articles(): List<RemoteArticle>? = get("/articles")?.getJSONArray("articles")?.let { arr ->
        objects(arr).map {
            RemoteArticle(
                it.getString("id"), it.getString("title"), it.optString("summary"), it.optString("coverEmoji"),
                it.optString("body"), it.optString("tipLabel"), it.optString("tipTarget"), it.optInt("sortOrder"),
                it.optString("category"), it.optString("views"), it.optInt("readMinutes"), it.optString("coverUrl"),
                it.optString("authorName"), it.optString("authorTitle"), it.optString("authorAvatar"),
                it.optString("authorDate"), it.optJSONArray("relatedArticles")?.toString(),
                it.optJSONArray("tags")?.toString() ?: "",
            )
        }
    }

    /** 解锁状态校验。 */
    suspend fun checkStatus(deviceId: String): StatusResult? =
        runCatching { post("/status", JSONObject().put("deviceId", deviceId)) }.getOrNull()?.let {
            StatusResult(it.optString("status", "unknown"), it.optString("token").ifEmpty { null })
        }

    /** 提交反馈；服务端拒绝时抛 [ApiException]，网络不通时抛 IOException。 */
    suspend fun sendFeedback(content: String, contact: String, deviceId: String) {
        post("/feedback", JSONObject().put("content", content).put("contact", contact).put("deviceId", deviceId))
    }

    private fun objects(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it) }

    private suspend fun get(path: String): JSONObject? = runCatching { request("GET", path, null) }.getOrNull()

    private suspend fun post(path: String, body: JSONObject): JSONObject = request("POST", path, body)

    private suspend fun request(method: String, path: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        val conn = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 5_000
            readTimeout = 8_000
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            body?.let { b -> conn.outputStream.use { it.write(b.toString().toByteArray()) } }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (code >= 400) {
                val error = json?.optString("error").orEmpty()
                if (error.isNotEmpty()) throw ApiException(error)
                throw IOException("HTTP $code")
            }
            json ?: throw IOException("bad response")
        } finally {
            conn.disconnect()
        }
    }
}
