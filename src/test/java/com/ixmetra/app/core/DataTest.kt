/*
 * Exercises the container's repositories and DAOs directly after a fresh install. It covers
 * main-bird switching, article and word-list merging, per-bird check-ins, note photos, and the
 * upgrade of a hand-built version 1 database file. Each test runs inside runBlocking on the test
 * thread, so every suspend call finishes before the assertions.
 */
package com.ixmetra.app.core

import android.database.sqlite.SQLiteDatabase
import com.ixmetra.app.TestSupport
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.data.Checkin
import com.ixmetra.app.core.data.Word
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

    /**
     * dao.insert returns the new row id. After setMainBird(b), filtering by isMain must give
     * exactly [b], so the old main bird a was cleared.
     */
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
        // refresh runs twice, so the second merge of the same server list must keep the favourite
        // and read flags set in between. The article a_training_hand must also still be there.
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
        // Of the three remote words, one reuses a known id and one a known text, so only the third
        // is new. It must be appended at one past the current maximum sortOrder: for example, a
        // maximum of 34 gives 35.
        repo.mergeRemoteWords(listOf(
            Api.RemoteWord(known.id, "全新的一句", 1),
            Api.RemoteWord("x_new", known.text, 1),
            Api.RemoteWord("x_new2", "早上好呀", 2),
        ))
        val added = repo.getAllWords().filter { w -> before.none { it.id == w.id } }
        assertEquals(listOf("早上好呀"), added.map { it.text })
        assertEquals(before.maxOf { it.sortOrder } + 1, added.single().sortOrder)
    }

    @Test fun remoteWordWithoutIdTakesAFreeId() = runBlocking {
        val repo = c.wordRepository
        repo.ensureSeeded()
        c.database.wordDao().upsertAll(listOf(Word("u1", "自己的一句", 1, 34)))
        // The next sort order is 35, and the seeds already hold "w35".
        repo.mergeRemoteWords(listOf(Api.RemoteWord("", "早上好呀", 1)))
        assertTrue(repo.getAllWords().any { it.text == "早上好呀" })
    }

    /**
     * Bird a checks in, then a second bird becomes main and checks in on the same date. Once a is
     * main again, that date must still count as checked in, so check-ins are kept per bird and not
     * per date alone.
     */
    @Test fun eachBirdKeepsItsOwnCheckinOfTheDay() = runBlocking {
        val repo = c.wordRepository
        val a = repo.insertBird(Bird(name = "皮皮", species = "八哥", isMain = true, createdAt = "2026-01-01"))
        repo.completeCheckin("2026-02-01")
        repo.setMainBird(repo.insertBird(Bird(name = "球球", species = "鹦鹉", createdAt = "2026-01-02")))
        repo.completeCheckin("2026-02-01")
        repo.setMainBird(a)
        assertTrue(repo.isCheckedIn("2026-02-01"))
    }

    @Test fun addingAPhotoToANoteKeepsItsFirstPhoto() = runBlocking {
        val repo = c.wordRepository
        repo.saveNote("2026-02-01", "/photos/a.jpg", "散步")
        // addNotePhoto appends to the note's photo list and leaves the photo that saveNote stored
        // first.
        repo.addNotePhoto("2026-02-01", "/photos/b.jpg")
        assertEquals(listOf("/photos/a.jpg", "/photos/b.jpg"), repo.notePhotos("2026-02-01"))
    }

    @Test fun versionOneDatabaseUpgradesWithItsCheckinsUnderTheMainBird() = runBlocking {
        // The file is written by raw SQL and closed before allCheckins reads it, so opening it in
        // the app must upgrade it from version 1.
        val file = TestSupport.app.getDatabasePath("birdtalk.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE birds (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, " +
                "species TEXT NOT NULL, hatchDate TEXT, isMain INTEGER NOT NULL, createdAt TEXT NOT NULL)")
            db.execSQL("CREATE TABLE word (id TEXT NOT NULL PRIMARY KEY, text TEXT NOT NULL, stage INTEGER NOT NULL, " +
                "sortOrder INTEGER NOT NULL, recordPath TEXT, recordDurationMs INTEGER, firstPlayedAt TEXT, addedAt TEXT, " +
                "spoken INTEGER NOT NULL, spokenAt TEXT, learnedDays INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE word_play (wordId TEXT NOT NULL, date TEXT NOT NULL, PRIMARY KEY(wordId, date))")
            // Version 1 keys check-ins by date alone and has no bird column.
            db.execSQL("CREATE TABLE checkins (date TEXT NOT NULL PRIMARY KEY, status TEXT NOT NULL, completedAt TEXT)")
            db.execSQL("INSERT INTO birds (id, name, species, isMain, createdAt) VALUES (?, ?, ?, ?, ?)",
                arrayOf<Any>(3, "皮皮", "八哥", 1, "2026-01-01"))
            db.execSQL("INSERT INTO checkins VALUES (?, ?, ?)", arrayOf("2026-01-02", "learned", "2026-01-02 08:00"))
            db.version = 1
        }
        // The upgraded row keeps its date and status and gains 3, the id of the only bird, which
        // is marked main.
        assertEquals(listOf(Checkin("2026-01-02", "learned", 3L)), c.wordRepository.allCheckins())
    }
}
