package com.ixmetra.app.core

import com.ixmetra.app.TestSupport
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.net.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val c get() = TestSupport.app.container

    @Before fun setUp() = TestSupport.freshInstall()

    @Test fun freshDatabaseOpensAndSwitchingMainBirdLeavesOneMain() = runBlocking {
        val dao = c.database.birdDao()
        val a = dao.insert(Bird(name = "皮皮", species = "八哥", isMain = true, createdAt = "2026-01-01"))
        val b = dao.insert(Bird(name = "球球", species = "鹦鹉", createdAt = "2026-01-02"))
        c.wordRepository.setMainBird(b)
        assertEquals(listOf(b), dao.getAll().filter { it.isMain }.map { it.id })
        assertEquals("球球", c.wordRepository.mainBird()?.name)
        assertTrue(a != b)
    }

    @Test fun refreshMergesServerArticlesAndKeepsReadAndFavourite() = runBlocking {
        val repo = c.articleRepository
        repo.refresh()
        repo.setArticleFavorite("s_bath", true)
        c.database.articleDao().markRead("s_bath")
        repo.refresh()
        val bath = c.database.articleDao().getAll().single { it.id == "s_bath" }
        assertTrue(bath.favorite && bath.read)
        assertTrue(c.database.articleDao().getAll().any { it.id == "a_training_hand" })
    }

    @Test fun wordListMergeSkipsKnownTextsAndIds() = runBlocking {
        val repo = c.wordRepository
        repo.ensureSeeded()
        val before = repo.getAllWords()
        val known = before.first()
        repo.mergeRemoteWords(listOf(
            Api.RemoteWord(known.id, "全新的一句", 1),
            Api.RemoteWord("x_new", known.text, 1),
            Api.RemoteWord("x_new2", "早上好呀", 2),
        ))
        val added = repo.getAllWords().filter { w -> before.none { it.id == w.id } }
        assertEquals(listOf("早上好呀"), added.map { it.text })
        assertEquals(before.maxOf { it.sortOrder } + 1, added.single().sortOrder)
    }
}
