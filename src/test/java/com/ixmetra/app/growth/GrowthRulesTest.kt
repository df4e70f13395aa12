/*
 * Checks rules computed away from the UI: check-in streaks and poster data from the view models,
 * achievement states from loadAchievementList, and QR symbols from QrEncoder. The view models
 * deliver results asynchronously, so until spins the main looper until their ui state reports it
 * is done. QR output is checked in two ways. A small ISO 18004 reader in this file decodes
 * versions 1 to 5 and asserts their structure along the way, and the ZXing decoder reads a version
 * 10 symbol.
 */
package com.ixmetra.app.growth

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import com.ixmetra.app.App
import com.ixmetra.app.TestSupport
import com.ixmetra.app.achievement.loadAchievementList
import com.ixmetra.app.checkin.CheckinViewModel
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.data.Checkin
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.data.WordPlay
import com.ixmetra.app.core.domain.QrEncoder
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GrowthRulesTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val c = app.container
    private val today = LocalDate.now()
    /**
     * day(0) is today and day(n) is n days earlier, both as ISO date strings.
     */
    private fun day(n: Long) = today.minusDays(n).toString()

    @Before fun setUp() = TestSupport.freshInstall()

    /** Runs the main looper until [done] holds (view-model work hops between Room's threads and main). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }

    @Test
    fun streakSurvivesTwoMissesAndBreaksOnThree() {
        runBlocking {
            // Days 0, 1 and 4 are done, with days 2, 3, 5, 6 and 7 missed. Going back from today,
            // the streak spans 0 and 1, crosses the two misses to 4 and gives 3. Day 8 is cut off
            // by the three misses after it.
            listOf(0L, 1, 4, 8).forEach { c.wordRepository.completeCheckin(day(it)) }
            listOf(2L, 3, 5, 6, 7).forEach { c.wordRepository.markMissed(day(it)) }
        }
        val vm = CheckinViewModel(c.wordRepository, c.settings, app)
        vm.refresh()
        // unlocked is taken as the sign that refresh has finished loading.
        until { vm.ui.value.unlocked }
        assertEquals(3, vm.ui.value.streakDays)
        assertEquals(3, vm.ui.value.bestStreak)
        assertEquals(0, vm.ui.value.missedStreak)
    }

    @Test
    fun posterDataCountsOwnedDaysWordsAndLast14Days() {
        runBlocking {
            // The bird was created 9 days ago, and counting both ends gives a daysOwned of 10.
            c.wordRepository.insertBird(Bird(name = "阿福", species = "鹩哥", isMain = true, createdAt = day(9)))
            c.database.wordDao().upsertAll(listOf(
                Word("a", "你好", 1, 1, recordPath = "/a.m4a", spoken = true, spokenAt = day(1)),
                Word("b", "再见", 1, 2, recordPath = "/b.m4a"),
            ))
            // Three check-ins in total, but the 14-day window holds only days 0 to 13. Both ends
            // of days14 are therefore true, and day 14 falls outside.
            listOf(0L, 13, 14).forEach { c.wordRepository.completeCheckin(day(it)) }
        }
        val vm = PosterViewModel(c.wordRepository)
        vm.refresh(app)
        until { !vm.ui.value.loading }
        val d = vm.ui.value.data!!
        assertEquals(listOf("阿福", "鹩哥"), listOf(d.birdName, d.speciesName))
        // recordedWords counts both words with a recordPath, while spokenWords counts only a.
        assertEquals(listOf(10, 2, 1, 3), listOf(d.daysOwned, d.recordedWords, d.spokenWords, d.checkinDays))
        assertEquals(listOf(true) + List(12) { false } + true, d.days14)
    }

    @Test
    fun wordAndTrainingAchievementsFollowCountsOthersKeepStoredState() = runBlocking {
        c.wordRepository.ensureSeeded()
        // Twelve recorded words and one play make word_10 and train_1 true by count, while word_50
        // and train_10 stay false. title_mentor keeps its stored true.
        c.database.wordDao().upsertAll((1..12).map { Word("r$it", "词$it", 1, 100 + it, recordPath = "/r$it.m4a") })
        c.database.wordPlayDao().insert(WordPlay("r1", day(0), 1000))
        val byId = loadAchievementList(c.wordRepository, c.database.achievementDao()).associate { it.id to it.collected }
        // Seeds say word_10 locked, word_50 and train_10 collected: the live counts win.
        assertEquals(
            mapOf("word_1" to true, "word_10" to true, "word_50" to false, "train_1" to true, "train_10" to false, "title_mentor" to true),
            byId.filterKeys { it in setOf("word_1", "word_10", "word_50", "train_1", "train_10", "title_mentor") }
        )
    }

    @Test
    fun qrOfShortLinkDecodesBackToTheLink() {
        val url = "https://127.0.0.1:8765/sss/"
        // A short URL fits within versions 1 to 5, so the reader in this file can decode it.
        assertEquals(url, decodeQr(QrEncoder.encode(url)))
    }

    @Test
    fun qrOfVersionTenTextDecodesBackToTheText() {
        val text = (0 until 260).map { 'a' + it % 26 }.joinToString("")
        val qr = QrEncoder.encode(text)
        // The encoder adds a 4-module quiet zone on each side, hence the 8. A symbol is 17 + 4 ×
        // version modules wide, so 57 means version 10.
        val n = qr.size - 8
        assertEquals("version 10", 57, n)
        // Copies the symbol without its quiet zone into ZXing's BitMatrix, whose set takes the
        // column before the row.
        val modules = BitMatrix(n).apply { for (r in 0 until n) for (c in 0 until n) if (qr[r + 4][c + 4]) set(c, r) }
        assertEquals(text, Decoder().decode(modules).text)
    }

    // ---- A small ISO 18004 reader for versions 1–5 (one RS block), level L, byte mode ----
    private fun decodeQr(qr: Array<BooleanArray>): String {
        val n = qr.size - 8
        // Inverts n = 17 + 4v; for example, 21 modules gives version 1.
        val v = (n - 17) / 4
        fun at(r: Int, c: Int) = qr[r + 4][c + 4]
        // Finder patterns in three corners, light quiet zone.
        for ((r0, c0) in listOf(0 to 0, 0 to n - 7, n - 7 to 0)) for (r in 0..6) for (c in 0..6) {
            // ring is the Chebyshev distance from the pattern's centre. Only ring 2 is light,
            // which gives a dark 3×3 core, a light ring and a dark border.
            val ring = maxOf(abs(r - 3), abs(c - 3))
            assertEquals(ring != 2, at(r0 + r, c0 + c))
        }
        // The array's first row belongs to the quiet zone and must be all light.
        assertTrue(qr[0].none { it })
        // Format bits, both copies.
        val first = listOf(0 to 8, 1 to 8, 2 to 8, 3 to 8, 4 to 8, 5 to 8, 7 to 8, 8 to 8, 8 to 7, 8 to 5, 8 to 4, 8 to 3, 8 to 2, 8 to 1, 8 to 0)
        // The second copy is 8 bits along row 8 from the right edge, then 7 bits down column 8
        // near the bottom.
        val second = (0..7).map { 8 to n - 1 - it } + (8..14).map { n - 15 + it to 8 }
        fun read(pos: List<Pair<Int, Int>>) = pos.withIndex().sumOf { (i, p) -> if (at(p.first, p.second)) 1 shl i else 0 }
        val fmt = read(first)
        assertEquals(fmt, read(second))
        // XOR with the standard's fixed format mask leaves the top 5 bits as 2 bits of
        // error-correction level and 3 of mask pattern. Level L is coded 01.
        val info = (fmt xor 0x5412) shr 10
        assertEquals("level L", 1, info shr 3)
        val mask = info and 7
        // The eight mask conditions of ISO 18004 in order of pattern number. A module whose
        // condition holds is inverted.
        val masks = listOf<(Int, Int) -> Boolean>(
            { r, c -> (r + c) % 2 == 0 }, { r, _ -> r % 2 == 0 }, { _, c -> c % 3 == 0 }, { r, c -> (r + c) % 3 == 0 },
            { r, c -> (r / 2 + c / 3) % 2 == 0 }, { r, c -> r * c % 2 + r * c % 3 == 0 },
            { r, c -> (r * c % 2 + r * c % 3) % 2 == 0 }, { r, c -> ((r + c) % 2 + r * c % 3) % 2 == 0 },
        )
        // Centre row and column of the single alignment pattern in versions 2 to 5; for example,
        // version 2 gives 18.
        val a = 4 * v + 10
        // Marks the function modules: the finders with their separators and format areas, the
        // timing lines at 6, and the alignment pattern. The dark module at row n - 8, column 8
        // falls inside the bottom-left area, and version info exists only from version 7.
        fun function(r: Int, c: Int) = (r < 9 && (c < 9 || c >= n - 8)) || (r >= n - 8 && c < 9) || r == 6 || c == 6 ||
            (v >= 2 && abs(r - a) <= 2 && abs(c - a) <= 2)
        val bits = ArrayList<Int>()
        var col = n - 1
        var up = true
        // Reads two-column strips from the right edge, zigzagging up and then down, and jumps over
        // timing column 6. A module is unmasked by comparing it with its mask condition.
        while (col > 0) {
            if (col == 6) col--
            for (i in 0 until n) {
                val r = if (up) n - 1 - i else i
                for (c in intArrayOf(col, col - 1)) if (!function(r, c)) bits += if (at(r, c) != masks[mask](r, c)) 1 else 0
            }
            up = !up; col -= 2
        }
        // Builds a big-endian integer from len bits, starting at from.
        fun int(from: Int, len: Int) = (from until from + len).fold(0) { acc, i -> acc shl 1 or bits[i] }
        // Reed–Solomon: every syndrome of data + EC codewords is zero.
        val (dataCw, ecCw) = listOf(19 to 7, 34 to 10, 55 to 15, 80 to 20, 108 to 26)[v - 1]
        val exp = IntArray(255); val log = IntArray(256)
        var x = 1
        // Builds the GF(256) antilog and log tables with 0x11D, the reducing polynomial QR codes
        // use.
        for (i in 0 until 255) { exp[i] = x; log[x] = i; x = x shl 1; if (x >= 256) x = x xor 0x11D }
        fun mul(p: Int, q: Int) = if (p == 0 || q == 0) 0 else exp[(log[p] + log[q]) % 255]
        // For each s below ecCw, evaluates the codeword polynomial at exp[s] by Horner's rule,
        // multiplying the running value and then XOR-ing in the next codeword.
        for (s in 0 until ecCw) assertEquals(0, (0 until dataCw + ecCw).fold(0) { acc: Int, i -> mul(acc, exp[s]) xor int(i * 8, 8) }.toLong())
        // Mode indicator 0100 means byte mode, and the 8-bit length after it is the count size for
        // versions up to 9.
        assertEquals("byte mode", 0b0100, int(0, 4))
        val len = int(4, 8)
        // Data bytes start at bit 12, after the 4 mode bits and 8 length bits, and are decoded as
        // UTF-8.
        return String(ByteArray(len) { int(12 + it * 8, 8).toByte() }, Charsets.UTF_8)
    }
}
