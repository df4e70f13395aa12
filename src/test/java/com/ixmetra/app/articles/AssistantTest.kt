/*
 * Checks the FAQ assistant screen, which the test installs by calling setContent on the launched
 * MainActivity. It asserts the greeting, answers that appear after tapping a chip or sending a
 * question, and toasts from the voice and attach buttons. Answers are polled with TestSupport.idle
 * because they are not shown at once.
 */
package com.ixmetra.app.articles

import androidx.activity.compose.setContent
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import com.ixmetra.app.ai.AiAssistantScreen
import com.ixmetra.app.core.ui.BirdTalkTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The offline FAQ assistant; no screen navigates to it, so it is set as the activity's content. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AssistantTest {
    @After fun finish() = TestSupport.finish()

    /**
     * Seeds a returning user before the activity rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val user = object : ExternalResource() {
        override fun before() = TestSupport.returningUser()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // The activity already shows the app, so its own ComposeView is given the screen.
    @Before fun show() = rule.runOnUiThread { rule.activity.setContent { BirdTalkTheme { AiAssistantScreen(onBack = {}) } } }

    /**
     * Matches by substring, so a phrase inside a longer answer counts.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Types into the only text field, then sends with the button found by its content description.
     */
    private fun ask(q: String) {
        rule.onNode(hasSetTextAction()).performTextInput(q)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    @Test fun greetsAnswersChipsAfterADelayAndToastsAttachAndVoice() {
        // The greeting and a sample prompt are on screen from the start, with no waiting.
        assertTrue(shown("我是你的专属 AI 养鸟助手") && shown("我刚买了一只玄凤鹦鹉"))
        rule.onNodeWithText("早晨护理建议").performClick()
        rule.waitUntil(3000) { TestSupport.idle(); shown("先换新鲜的水和食") }
        rule.onNodeWithContentDescription("语音输入").performClick()
        assertEquals("语音输入开发中", ShadowToast.getTextOfLatestToast())
        // The attach button is found as the first clickable sibling of the text field. Reordering
        // those siblings would change which button this clicks.
        rule.onNode(hasSetTextAction()).onSiblings().filter(hasClickAction())[0].performClick()
        assertEquals("附件功能即将上线", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Each question could match both a narrow and a broad FAQ entry, and the answers from the
     * broad ones must not appear.
     */
    @Test fun narrowFaqEntriesWinOverBroadOnes() {
        ask("多久学会说话")
        rule.waitUntil(3000) { TestSupport.idle(); shown("第一句普遍 10~20 天学会") }
        ask("它不吃饭怎么办")
        rule.waitUntil(3000) { TestSupport.idle(); shown("刚到家或换了环境不吃饭") }
        assertTrue(!shown("先教 1~2 个字的") && !shown("喂食要定时定量"))
    }
}
