/*
 * Stand-in for the app's server (it is not to be had): a small working replacement on the JDK's
 * com.sun.net.httpserver, listening on this machine at the port that R.string.api_base_url names.
 * Started by the tests (TestSupport) and by the README's start command. Every answer is computed
 * from the request and the data files in stubs/data: health; the newest version with the SHA-256
 * of the package file it serves; the word list; the articles; the unlock status (always refused:
 * "unknown"); feedback checked for length and rate per device, and kept.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object StubServer {
    const val PORT = 8765
    const val MAX_FEEDBACK_CHARS = 500
    const val FEEDBACK_PER_MINUTE = 3

    /** Where the data files are read from, on every request. */
    @Volatile var dataDir: File = File("stubs/data")

    /** Feedback that was accepted, in order (content, contact, deviceId). */
    val feedback = CopyOnWriteArrayList<JSONObject>()
    private val sent = HashMap<String, MutableList<Long>>()
    private var server: HttpServer? = null

    /**
     * Starts the server once and returns its port: [PORT], the one the app's setting names, or with
     * 0 a free port, so that test runs side by side don't answer each other's requests.
     */
    @Synchronized fun ensureStarted(port: Int = PORT): Int {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", port), 16).apply {
            createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, JSONObject().put("error", "SERVER")) } }
            start()
        }
        server = running
        return running.address.port
    }

    @JvmStatic fun main(args: Array<String>) {
        println("stub server on http://127.0.0.1:${ensureStarted()}")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/health" -> reply(ex, 200, JSONObject().put("ok", true))
            path == "/version" -> {
                val v = JSONObject(File(dataDir, "version.json").readText())
                val file = File(dataDir, v.getString("file"))
                val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$PORT"
                v.put("apkUrl", "http://$host/files/${file.name}").put("sha256", sha256(file.readBytes())).remove("file")
                reply(ex, 200, v)
            }
            path.startsWith("/files/") -> {
                val file = File(dataDir, path.removePrefix("/files/"))
                if (!file.isFile || file.parentFile?.canonicalPath != dataDir.canonicalPath) return reply(ex, 404, JSONObject().put("error", "NOT_FOUND"))
                val bytes = file.readBytes()
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            path == "/wordlist" -> reply(ex, 200, JSONObject(File(dataDir, "wordlist.json").readText()))
            path == "/articles" -> reply(ex, 200, JSONObject(File(dataDir, "articles.json").readText()))
            path == "/status" && ex.requestMethod == "POST" -> {
                body(ex)
                reply(ex, 200, JSONObject().put("status", "unknown"))
            }
            path == "/feedback" && ex.requestMethod == "POST" -> feedback(ex, body(ex))
            else -> reply(ex, 404, JSONObject().put("error", "NOT_FOUND"))
        }
    }

    private fun feedback(ex: HttpExchange, req: JSONObject) {
        val content = req.optString("content")
        if (content.isBlank() || content.length > MAX_FEEDBACK_CHARS) return reply(ex, 400, JSONObject().put("error", "CONTENT_INVALID"))
        val now = System.currentTimeMillis()
        val device = req.optString("deviceId")
        val recent = synchronized(sent) {
            sent.getOrPut(device) { mutableListOf() }.apply { removeAll { now - it > 60_000 }; if (size < FEEDBACK_PER_MINUTE) add(now) }.size
        }
        if (recent >= FEEDBACK_PER_MINUTE && synchronized(sent) { sent[device]!!.last() != now }) {
            return reply(ex, 429, JSONObject().put("error", "RATE_LIMITED"))
        }
        feedback += req
        reply(ex, 200, JSONObject().put("ok", true))
    }

    private fun body(ex: HttpExchange): JSONObject =
        ex.requestBody.use { it.readBytes().decodeToString() }.let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
