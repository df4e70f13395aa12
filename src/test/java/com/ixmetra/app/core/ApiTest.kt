/*
 * Calls the network client against the stub server, whose recorded feedback the test reads. It
 * checks each endpoint's parsed answer and the feedback validation and rate limiting. It also
 * checks that an unreachable base URL yields false or null instead of throwing.
 */
package com.ixmetra.app.core

import com.ixmetra.app.TestSupport
import com.ixmetra.app.core.net.Api
import java.security.MessageDigest
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    @Before fun setUp() = TestSupport.freshInstall()

    @Test fun readsEveryAnswerOfTheServer() = runBlocking {
        assertTrue(Api.health())
        val v = Api.version()!!
        assertEquals(36, v.versionCode)
        // Downloads the APK at the returned URL and compares its size and SHA-256 hex digest with
        // the stub file, so the version metadata and the file must agree.
        val bytes = java.net.URL(v.apkUrl).readBytes()
        assertEquals(File("stubs/data/app-update.apk").length(), bytes.size.toLong())
        assertEquals(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }, v.sha256)
        assertTrue(Api.wordlist()!!.any { it.id == "r_thanks" && it.text == "谢谢" })
        val bath = Api.articles()!!.single { it.id == "s_bath" }
        assertEquals("[\"护理\",\"夏季\"]", bath.tags)
        assertEquals("unknown", Api.checkStatus("dev-1")!!.status)
    }

    @Test fun feedbackIsKeptOrRefused() = runBlocking {
        Api.sendFeedback("播放卡顿", "qq", "dev-fb")
        assertTrue(StubServer.feedback.any { it.getString("content") == "播放卡顿" && it.getString("deviceId") == "dev-fb" })
        assertEquals("CONTENT_INVALID", runCatching { Api.sendFeedback("长".repeat(501), "", "dev-fb") }.exceptionOrNull()?.let { (it as Api.ApiException).error })
        // After the one accepted earlier, two more are sent from the same device, so the next one
        // gets RATE_LIMITED.
        repeat(2) { Api.sendFeedback("第${it}条", "", "dev-fb") }
        assertEquals("RATE_LIMITED", runCatching { Api.sendFeedback("再一条", "", "dev-fb") }.exceptionOrNull()?.let { (it as Api.ApiException).error })
    }

    @Test fun noServerMeansNoAnswer() = runBlocking {
        val base = Api.baseUrl
        // Port 1 on localhost is expected to refuse connections. The finally block restores
        // baseUrl because later tests share it.
        Api.baseUrl = "http://127.0.0.1:1"
        try {
            assertEquals(false, Api.health())
            assertNull(Api.version())
            assertNull(Api.wordlist())
        } finally { Api.baseUrl = base }
    }
}
