/*
 * Compose UI tests of the Me tab and the bird pages. Each test launches MainActivity through
 * MeDriver as a returning user, with birds seeded through the container. A shared abstract base
 * holds the empty compose rule, a driver built on that rule and a photo helper, and each concrete
 * subclass holds a single test. The tests tap by visible text or content description, then read
 * what the word repository and the settings store hold. Reads use until because writes land on
 * other threads or on later looper turns.
 */
package com.ixmetra.app.settings

import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.ixmetra.app.core.data.SettingsKeys
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Me tab, its bird list, the flock, creating a bird and the bird detail page: one class a test, so
 * each runs in a fresh JVM (surefire forks per class).
 */
@RunWith(RobolectricTestRunner::class)
internal abstract class MeBirdsTest {
    /**
     * The rule sets no content itself; the activity launched in MeDriver.start supplies it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The driver waits and taps through this rule, so it is built after the rule in field order.
     */
    protected val d = MeDriver(rule)

    /**
     * Closes the activity and test support after every test.
     */
    @After fun tearDown() = d.close()

    /**
     * Writes three bytes into the cache and returns the file Uri used as a picked image. Saved
     * copies are later recognised by that length of 3.
     */
    protected fun photo(): Uri = Uri.fromFile(File(d.app.cacheDir, "pick.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) })
}

internal class MeTabTest : MeBirdsTest() {
    /**
     * Covers the font size, the owner title, the storage size row and the account avatar, each
     * checked against stored settings.
     */
    @Test fun meTabShowsAccountSettingsAndStorage() {
        d.start { wordRepository.insertBird(d.bird("小绿", main = true)) }
        d.waitText("小绿"); d.waitText("解锁专业版")
        // 字体大小
        d.click("特大")
        d.until { d.settings()[SettingsKeys.FONT_SCALE] == "xlarge" }
        // 称呼
        d.click("我的称呼"); d.field().performTextReplacement("妈妈"); d.click("保存")
        d.until { d.settings()[SettingsKeys.PET_OWNER_TITLE] == "妈妈" }
        d.waitText("妈妈")
        // 占用空间
        val size = Regex("[\\d.]+ (B|KB|MB|GB)")
        // find waits and scrolls until some node has a text that matches the pattern; no further
        // check is made on it.
        d.find(SemanticsMatcher("size") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { size.matches(it.text) } == true })
        // 账号头像：相册 → saveAvatar → ACCOUNT_AVATAR
        d.clickDesc("账号头像"); d.click("从相册选择")
        d.answer(photo())
        val avatar = File(d.app.filesDir, "account/avatar.jpg")
        d.until { d.settings()[SettingsKeys.ACCOUNT_AVATAR] == avatar.absolutePath }
        // Three bytes, because the saved avatar is a copy of photo()'s file.
        assertEquals(3L, avatar.length())
    }
}

internal class BirdListTest : MeBirdsTest() {
    @Test fun birdListMakesMainAddsAndOpensDetail() {
        d.start {
            wordRepository.insertBird(d.bird("小绿", main = true))
            wordRepository.insertBird(d.bird("阿福"))
        }
        d.click("设为当前")
        // The main bird is read back from the repository, not from the screen.
        d.until { d.birds().firstOrNull { it.isMain }?.name == "阿福" }
        // The add page is recognised by its heading and left with the system back before 小绿's
        // detail is opened.
        d.click("添加鸟宝"); d.waitText("新成员报到"); d.back()
        d.click("小绿"); d.waitText("学习天数")
    }
}

internal class FlockTest : MeBirdsTest() {
    @Test fun flockSwitchesEditsAndCreates() {
        d.start {
            wordRepository.insertBird(d.bird("小绿", main = true))
            wordRepository.insertBird(d.bird("阿福"))
        }
        d.click("主页"); d.click("切换 ▾"); d.click("管理鸟群")
        // Two seeded birds fill 2 of the 5 slots.
        d.waitText("您可以管理最多 5 只鸟。(2/5 已用槽位)")
        d.click("设为当前")
        d.toastShown("已切换到 阿福")
        // single throws unless exactly one bird is main after the switch.
        assertEquals("阿福", d.birds().single { it.isMain }.name)
        d.click("阿福")
        d.waitText("学习天数"); d.waitText("阿福")
        d.back(); d.clickDesc("添加新鸟宝"); d.waitText("新成员报到")
    }
}

internal class CreateBirdTest : MeBirdsTest() {
    @Test fun createdBirdsAreMainOnlyWhenFirst() {
        d.start()
        d.click("还没有鸟宝档案，点这里创建")
        d.click("上传靓照"); d.answer(photo())
        d.field().performTextReplacement("阿福")
        d.click("鹩哥")
        d.click("选一个日期"); d.pickFirstOfMonth()
        // ISO form of the current month's 1st, the day pickFirstOfMonth selects.
        val first = LocalDate.now().withDayOfMonth(1).toString()
        d.waitText(first)
        // The page closes while the save runs; the held clock keeps its exit (and view model) alive
        // as a device's real-time transition does.
        fun save(saved: () -> Boolean) {
            rule.mainClock.autoAdvance = false
            // Taps through the rule directly, not through MeDriver's tap, which would follow the
            // tap with waitForIdle.
            rule.onNodeWithText("保存档案").performSemanticsAction(SemanticsActions.OnClick)
            d.until(saved)
            rule.mainClock.autoAdvance = true
        }
        save { d.birds().isNotEmpty() }
        val b = d.birds().single()
        // The first bird keeps the name, species and date chosen above.
        assertEquals(listOf("阿福", "鹩哥", first), listOf(b.name, b.species, b.hatchDate))
        // Main because no bird existed before it; the photo is the three-byte file from photo().
        assertTrue(b.isMain && File(b.hatchPhotoPath!!).length() == 3L)
        d.click("添加鸟宝"); d.field().performTextReplacement("二宝"); d.waitText("保存档案")
        save { d.birds().size == 2 }
        // A second bird is saved but does not take the main role.
        assertFalse(d.birds().single { it.name == "二宝" }.isMain)
    }
}

internal class BirdDetailTest : MeBirdsTest() {
    @Test fun birdDetailEditsEveryField() {
        d.start {
            wordRepository.insertBird(d.bird("小绿", main = true))
            wordRepository.ensureSeeded()
            // Using i + 1 gives the two plays two distinct days, so the detail is expected to show
            // 2.
            wordRepository.getAllWords().take(2).forEachIndexed { i, w -> wordRepository.recordPlayed(w.id, 0, "2026-01-0${i + 1}") }
        }
        d.click("小绿"); d.waitText("学习天数")
        d.waitText("2")
        d.field().performTextReplacement("大宝"); d.click("保存")
        d.until { d.birds().single().name == "大宝" }
        d.clickDesc("换头像"); d.clickDesc("预设头像", 1)
        // Preset index 1 is stored as a preset tag, not as a file path.
        d.until { d.birds().single().hatchPhotoPath == "preset:aida_21" }
        d.click("出壳日期"); d.pickFirstOfMonth()
        d.until { d.birds().single().hatchDate == LocalDate.now().withDayOfMonth(1).toString() }
        d.click("健康状态"); d.click("换羽期")
        d.until { d.birds().single().healthStatus == "换羽期" }
        d.click("删除"); d.click("确认删除")
        d.until { d.birds().isEmpty() }
        // With the last bird deleted, the Me tab falls back to its create prompt.
        d.waitText("还没有鸟宝档案，点这里创建")
    }
}

internal class DeleteMainBirdTest : MeBirdsTest() {
    @Test fun deletingTheMainBirdInDetailShowsTheNewMain() {
        d.start {
            wordRepository.insertBird(d.bird("小绿", main = true))
            wordRepository.insertBird(d.bird("阿福"))
        }
        d.click("小绿"); d.waitText("学习天数")
        d.click("删除"); d.click("确认删除")
        // After the main bird is deleted, 阿福 must be the only bird left and must be main.
        d.until { d.birds().map { it.name to it.isMain } == listOf("阿福" to true) }
        d.waitText("阿福")
        runBlocking { assertEquals("阿福", d.repo.mainBird()?.name) }
    }
}
