/*
 * UI tests of the pages reached from the Me tab, plus the login and privacy routes, each driving
 * MainActivity through MeDriver. The feedback tests run against StubServer and read its recorded
 * feedback list and its per-minute limit. Other tests check the intents the app starts, the
 * quick_tools preferences, the note photos held in the repository, and that the pro page leaves
 * the unlock token unset. The login and privacy routes are shown with openRoutes because no screen
 * links to them.
 */
package com.ixmetra.app.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.net.Api
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The pages the Me tab opens: about, feedback, usage guide, quick tools, pro unlock; login and privacy. */
@RunWith(RobolectricTestRunner::class)
class MePagesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val d = MeDriver(rule)

    @After fun tearDown() = d.close()

    /**
     * Sets DEVICE_ID before launch, so the feedback request is expected to carry that id.
     */
    private fun startAs(device: String) = d.start { settings.setString(SettingsKeys.DEVICE_ID, device) }

    @Test fun aboutShowsChangelogAndOpensTheWebsite() {
        d.start()
        d.click("关于我们"); d.waitText("版本记录")
        d.click("访问官方网站")
        val intent = d.startedIntent()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the end of the path is checked, so the host is not fixed.
        assertTrue(intent.data.toString().endsWith("/birdtalk/landing/"))
    }

    @Test fun feedbackIsSentToTheServer() {
        startAs("dev-me-ok")
        d.click("意见反馈"); d.click("使用问题")
        d.field(0).performTextReplacement("播放时卡顿"); d.field(1).performTextReplacement("wx123")
        d.click("提交反馈")
        d.toastShown("感谢反馈")
        val sent = StubServer.feedback.last()
        // The chosen type is prefixed to the content inside 【】.
        assertEquals(listOf("【使用问题】播放时卡顿", "wx123", "dev-me-ok"), listOf(sent.getString("content"), sent.getString("contact"), sent.getString("deviceId")))
        d.waitText("鸟友号", substring = true)
    }

    @Test fun feedbackRefusalsShowTheirMessages() {
        startAs("dev-me-refused")
        d.click("意见反馈")
        // Taking the count before any submit lets the last check count only the direct Api calls.
        val before = StubServer.feedback.size
        // An empty description is refused with a message.
        d.click("提交反馈"); d.toastShown("写两句问题描述，我们才知道改哪")
        // 500 字加上类型前缀超过服务端上限
        d.field(0).performTextReplacement("长".repeat(500)); d.click("提交反馈")
        d.toastShown("内容太长了，最多 500 字")
        // Fills the stub's per-minute quota with direct Api calls, so the next submit from the
        // page is refused as too frequent.
        runBlocking { repeat(StubServer.FEEDBACK_PER_MINUTE) { Api.sendFeedback("第${it}条", "", "dev-me-refused") } }
        d.field(0).performTextReplacement("再一条"); d.click("提交反馈")
        d.toastShown("提交太频繁了，过一会儿再试")
        // Only the direct calls were stored; none of the three submits from the page added an
        // entry.
        assertEquals(before + StubServer.FEEDBACK_PER_MINUTE, StubServer.feedback.size)
        d.waitText("意见反馈")
    }

    @Test fun usageGuideTogglesItsFaq() {
        d.start()
        d.click("本软件使用说明"); d.waitText("1. 建档")
        d.click("常见问题"); d.waitText("数据存在哪里？")
        // A second tap collapses the FAQ again.
        d.click("常见问题"); d.gone("数据存在哪里？")
    }

    @Test fun quickToolsRecordAndArchiveAPhoto() {
        d.start()
        d.click("快捷工具")
        d.click("记录一次"); d.waitText("已喂 1 次")
        d.click("记一下"); d.waitText("已换（", substring = true)
        d.click("记一下"); d.waitText("上次清洁", substring = true)
        val prefs = d.app.getSharedPreferences("quick_tools", Context.MODE_PRIVATE)
        // The cleaning record is stored as today's ISO date.
        assertEquals(LocalDate.now().toString(), prefs.getString("clean_date", null))
        d.click("拍照")
        assertEquals("android.media.action.IMAGE_CAPTURE", d.startedIntent()!!.action)
        // The OK answer carries no data, yet one note photo for today must still be saved.
        d.answer(null)
        d.until { runBlocking { d.repo.notePhotos(LocalDate.now().toString()) }.size == 1 }
        d.click("开始"); d.gone("拍照存档")
    }

    @Test fun quickToolsPhotoTakenWhileTheActivityIsRecreatedIsArchived() {
        d.start()
        d.click("快捷工具"); d.click("拍照")
        var request = 0
        // Keeps the request code issued before recreation, because the result is dispatched by
        // that code to the new activity's registry.
        d.scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult.requestCode }
        // Recreated (a rotation) while the camera is open; the camera answers the new activity.
        d.scenario.recreate()
        // The new activity's registry must route this result to the photo save, though the camera
        // was launched from the old activity.
        d.scenario.onActivity { it.activityResultRegistry.dispatchResult(request, Activity.RESULT_OK, null) }
        d.until { runBlocking { d.repo.notePhotos(LocalDate.now().toString()) }.size == 1 }
    }

    @Test fun proUnlockStaysLockedAndPurchaseOnlyToasts() {
        d.start()
        d.click("解锁专业版"); d.waitText("立即解锁永久专业版")
        d.click("立即解锁永久专业版"); d.toastShown("支付功能上线中，敬请期待")
        // The purchase button only shows a toast; no unlock token is stored.
        assertNull(d.settings()[SettingsKeys.UNLOCK_TOKEN])
    }

    @Test fun loginIsOfflineAndPrivacyShowsBothDocuments() {
        d.start()
        d.openRoutes("login")
        // Index 1 taps the second node whose text is 登录.
        d.click("登录", 1); d.toastShown("离线版无需账号，数据全部保存在本机")
        d.openRoutes("privacy"); d.waitText("隐私政策")
        d.click("《用户协议》 →"); d.waitText("用户协议")
    }
}
