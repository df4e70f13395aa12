/*
 * Drives the articles screens end to end under Robolectric. A rule ordered before the activity
 * rule seeds the database as a returning user, then the Compose rule launches MainActivity. Each
 * test taps through the UI and polls both the semantics tree and the Room article DAO. The waitFor
 * and waitGone helpers call TestSupport.idle before each check, so background coroutines and
 * database writes settle first. The last test calls the repository directly to check that comments
 * stay tied to their article id.
 */
package com.ixmetra.app.articles

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import com.ixmetra.app.core.data.ArticleEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

private const val NIGHT = "晚上该不该盖笼布"
private const val BATH = "夏天怎么给鸟洗澡"
private const val MOLT = "如何区分换毛和拔毛的迹象"
private const val VEGGIE = "完美的蔬菜泥：日常蔬菜混合食谱"

/** Articles tab, topic list and detail, driven through MainActivity as a returning user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ArticlesTest {
    @After fun finish() = TestSupport.finish()

    /**
     * These are getters rather than stored values, so they read TestSupport.app on each use
     * instead of when JUnit builds the test instance, which happens before the rules run.
     */
    private val c get() = TestSupport.app.container
    private val dao get() = c.database.articleDao()

    // Seeds, plus an older local copy of a server article that is read and a favourite.
    @get:Rule(order = 0) val user = object : ExternalResource() {
        override fun before() = TestSupport.returningUser {
            articleRepository.ensureSeeded()
            // The stale title and the read and favourite flags let the first test prove that a
            // server merge replaces the title but keeps both marks.
            database.articleDao().upsertAll(listOf(ArticleEntity("s_night", "旧标题", "", "", "", "", "", 202, read = true, favorite = true)))
        }
    }
    /**
     * Order 1 launches MainActivity only after the user rule at order 0 has seeded the data.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * With substring = true, a title counts as shown when it is part of a longer node text. It
     * returns false instead of failing when nothing matches, so it can serve as a waitUntil
     * condition.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 5000 ms and lets pending work run through TestSupport.idle before each
     * check. waitUntil throws on timeout, which fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(5000) { TestSupport.idle(); shown(text) }
    private fun waitGone(text: String) = rule.waitUntil(5000) { TestSupport.idle(); !shown(text) }

    /**
     * Waits for the tab label before clicking it, then waits for BATH to confirm the list has
     * loaded. Every UI test except the repository one starts here.
     */
    private fun openArticles() {
        waitFor("百科")
        rule.onNodeWithText("百科").performClick()
        waitFor(BATH)
    }

    /**
     * NIGHT comes from the server, so seeing it shows the refresh merged. The seeded old title
     * must then be gone.
     */
    @Test fun listMergesServerArticlesKeepsMarksFiltersFavouritesAndOpensTopics() {
        openArticles()
        waitFor(NIGHT)
        assertTrue(shown(MOLT) && !shown("旧标题"))
        // After the favourites filter, BATH goes and NIGHT stays, which shows the seeded favourite
        // mark survived the merge. The DAO check does the same for the read flag.
        rule.onNodeWithText("收藏").performClick()
        waitGone(BATH)
        assertTrue(shown(NIGHT) && !shown(MOLT))
        assertTrue(runBlocking { dao.getAll() }.single { it.id == "s_night" }.read)
        // The next button opens the topic list, and the test ends once its heading appears.
        rule.onNodeWithText("更多").performClick()
        waitFor("精选专题")
    }

    @Test fun searchMatchesTitleAndSummaryAndChipsMatchCategoryText() {
        openArticles()
        // The only text field is found by its set-text action. NIGHT disappearing while BATH stays
        // shows the query filters the list.
        rule.onNode(hasSetTextAction()).performTextInput("喷壶")
        waitGone(NIGHT)
        assertTrue(shown(BATH))
        rule.onNode(hasSetTextAction()).performTextClearance()
        // [0] takes the first node carrying the category text, since more than one node may carry
        // it. Of the checked titles, only MOLT should remain.
        rule.onAllNodesWithText("健康医疗")[0].performClick()
        waitGone(VEGGIE)
        assertTrue(shown(MOLT) && !shown(BATH) && !shown(NIGHT))
        // A second chip switches the filter, so NIGHT comes back and MOLT goes.
        rule.onAllNodesWithText("训练技巧")[0].performClick()
        waitFor(NIGHT)
        assertTrue(!shown(MOLT))
    }

    @Test fun topicListOpensEachArticle() {
        openArticles()
        rule.onNodeWithText("更多").performClick()
        waitFor("精选专题")
        rule.onNodeWithText(VEGGIE).performClick()
        waitFor("胡萝卜、西兰花、玉米")
    }

    @Test fun detailMarksReadTogglesFavouriteCommentsAndOpensRelated() {
        openArticles()
        rule.onNodeWithText(VEGGIE).performClick()
        waitFor("Clara Benning 博士")
        assertTrue(shown("#饲养食谱"))
        // Opening the article marks it read in the DAO asynchronously, so the read flag is polled
        // rather than asserted once.
        rule.waitUntil(5000) { TestSupport.idle(); runBlocking { dao.getAll() }.single { it.id == "a_veggie_puree" }.read }

        // The favourite control is found here by content description. The toast is read only after
        // waitForIdle, so it has been posted by then.
        rule.onNodeWithContentDescription("收藏").performClick()
        rule.waitUntil(5000) { TestSupport.idle(); runBlocking { dao.getFavorites() }.any { it.id == "a_veggie_puree" } }
        rule.waitForIdle()
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast())

        // The padded input checks that the stored comment is trimmed, and the count label confirms
        // that the UI updated.
        rule.onNode(hasSetTextAction()).performTextInput("  好文章 ")
        rule.onNodeWithText("发表评论").performClick()
        waitFor("评论 (1)")
        assertEquals(listOf("好文章"), runBlocking { c.articleRepository.commentsFor("a_veggie_puree") }.map { it.text })
        // Deleting the only comment clears it from both the screen and the repository.
        rule.onNodeWithText("删除").performClick()
        waitFor("评论 (0)")
        assertTrue(!shown("好文章") && runBlocking { c.articleRepository.commentsFor("a_veggie_puree") }.isEmpty())

        // Clicking MOLT in the detail view opens that article, recognised by text from its body.
        rule.onNodeWithText(MOLT).performClick()
        waitFor("换毛是鸟类正常的生理周期")
    }

    /**
     * This test uses the repository alone, with no UI. Sorting the texts removes any dependence on
     * the order commentsFor returns them in.
     */
    @Test fun commentsBelongToTheirArticleAndDeleteRemovesOnlyOne() = runBlocking {
        val repo = c.articleRepository
        repo.addComment("a_molt_pluck", "一")
        repo.addComment("a_molt_pluck", "二")
        repo.addComment("a_veggie_puree", "三")
        val molt = repo.commentsFor("a_molt_pluck")
        assertEquals(listOf("一", "二"), molt.map { it.text }.sorted())
        repo.deleteComment(molt.first { it.text == "一" }.id)
        assertEquals(listOf("二"), repo.commentsFor("a_molt_pluck").map { it.text })
        assertEquals(listOf("三"), repo.commentsFor("a_veggie_puree").map { it.text })
    }
}
