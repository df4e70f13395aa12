/*
 * Stores and reads a bird-training app's data through the database's DAOs and through files under
 * the app's private files directory. Words, recordings, plays, birds, check-ins, notes with
 * photos, milestones, seeded achievements and posts all go through these methods. Check-ins and
 * note lists are filed under the main bird's id, which is 0 when no bird is main. Call
 * ensureSeeded on first start so the word list, achievements and posts are not empty. Paths of
 * recordings, photos and bird responses are built here and stored as absolute or given strings in
 * the rows.
 */
package com.ixmetra.app.core.data

import android.content.Context
import com.ixmetra.app.core.net.Api
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray

/**
 * Keeps no cached rows, so every method reads the DAOs afresh and sees changes made by the others.
 */
class WordRepository(private val database: BirdTalkDatabase, private val context: Context) {
    private val wordDao = database.wordDao()
    private val playDao = database.wordPlayDao()
    private val checkinDao = database.checkinDao()

    private val noteDao = database.checkinNoteDao()

    /**
     * The seed lists are written only into tables that are empty, through ensureSeeded.
     */
    companion object {
        // 精简首批 seed
        private val SEED_WORDS = listOf(
            Word("w01", "你好", stage = 1, sortOrder = 1),
            Word("w35", "恭喜发财", stage = 3, sortOrder = 2),
            Word("w47", "老板大气", stage = 3, sortOrder = 3),
            Word("w36", "欢迎光临", stage = 3, sortOrder = 4),
        )

        private val SEED_ACHIEVEMENTS = listOf(
            Achievement("title_mentor", "初级导师", "当前称号", "military_tech", "称号", "解锁任意 12 个成就", collected = true),
            Achievement("train_1", "开课啦", "完成1次训练", "school", "勤奋老师", "完成 1 次训练", collected = true),
            Achievement("train_10", "小试牛刀", "完成10次训练", "local_fire_department", "勤奋老师", "完成 10 次训练", collected = true),
            Achievement("train_50", "良师益友", "完成50次训练", "menu_book", "勤奋老师", "完成 50 次训练", collected = true),
            Achievement("train_100", "谆谆教诲", "完成100次训练", "lock", "勤奋老师", "完成 100 次训练", collected = false),
            Achievement("train_500", "一代宗师", "完成500次训练", "lock", "勤奋老师", "完成 500 次训练", collected = false),
            Achievement("word_1", "初次发声", "学会1个词", "record_voice_over", "词汇大王", "学会 1 个词", collected = true),
            Achievement("word_10", "喋喋不休", "学会10个词", "record_voice_over", "词汇大王", "学会 10 个词", collected = false),
            Achievement("word_50", "语言大师", "词汇学习 50/50", "workspace_premium", "词汇大王", "词汇学习达到 50/50", collected = true, collectedDate = "2023-10-15"),
            Achievement("word_100", "行走词典", "学会100个词", "menu_book", "词汇大王", "学会 100 个词", collected = false),
        )

        private val SEED_POSTS = listOf(
            Post("p1", "我家的小太阳今天终于学会说\"你好\"啦！连续训练了半个月，每天早上五分钟，坚持就是胜利！", null, "深圳", "", "开心", 12, 3, "2026-08-11 10:00", "皮皮"),
            Post("p2", "记录一下灰机今天学吹口哨的成果，旋律越来越准了，大家听听看这像什么曲子？", null, "杭州", "", "兴奋", 8, 5, "2026-08-11 07:00", "球球"),
        )
    }

    /**
     * Each access rebuilds the File and creates the folder if it is missing, so callers can write
     * into it at once.
     */
    private val recordingsDir: File get() = File(context.filesDir, "recordings").also { it.mkdirs() }
    private val checkinPhotosDir: File get() = File(context.filesDir, "checkin_photos").also { it.mkdirs() }
    private val hatchDir: File get() = File(context.filesDir, "hatch").also { it.mkdirs() }
    private val responsesDir: File get() = File(context.filesDir, "responses").also { it.mkdirs() }

    /**
     * Only builds the path and creates no file. The millisecond suffix lets several responses to
     * one word sit side by side.
     */
    fun newResponseFile(wordId: String) = File(responsesDir, "${wordId}_${System.currentTimeMillis()}.m4a")

    suspend fun favoriteWords(): List<Word> = wordDao.getFavorites()

    /**
     * The row gets today's ISO date and the file's absolute path, with 0L as its first field.
     */
    suspend fun saveBirdResponse(wordId: String, file: File, durationMs: Int) {
        database.birdResponseDao().insert(
            BirdResponse(0L, wordId, LocalDate.now().toString(), file.absolutePath, durationMs)
        )
    }

    suspend fun birdResponses(wordId: String): List<BirdResponse> =
        database.birdResponseDao().getByWord(wordId)

    /**
     * Each table is checked on its own, so a table that was emptied later gets its seed rows back
     * on the next call.
     */
    suspend fun ensureSeeded() {
        if (wordDao.count() == 0) wordDao.upsertAll(SEED_WORDS)
        if (database.achievementDao().count() == 0) database.achievementDao().upsertAll(SEED_ACHIEVEMENTS)
        if (database.postDao().count() == 0) database.postDao().upsertAll(SEED_POSTS)
    }

    suspend fun getAllWords() = wordDao.getAll()
    suspend fun recordedCount() = wordDao.countRecorded()

    /**
     * Picks the first word in DAO order that has no recording, or else the last word. With no
     * words at all, last() throws NoSuchElementException.
     */
    suspend fun getTargetWord(): Word {
        val all = wordDao.getAll()
        return all.firstOrNull { it.recordPath == null } ?: all.last()
    }

    /**
     * Runs one day-count query per word, keyed by word id.
     */
    suspend fun learnedDaysMap(): Map<String, Int> =
        wordDao.getAll().associate { it.id to playDao.countDaysByWord(it.id) }

    suspend fun mainBird() = database.birdDao().getMain()
    /**
     * Clears first, then sets, so the given id ends up as the main bird.
     */
    suspend fun setMainBird(id: Long) {
        database.birdDao().clearMain()
        database.birdDao().setMain(id)
    }

    suspend fun allBirds(): List<Bird> = database.birdDao().getAll()

    /**
     * Falls back to a fixed name when no bird is main.
     */
    suspend fun mainBirdName(): String = mainBird()?.name ?: "小绿"

    suspend fun allWordPlays() = playDao.getAll()
    suspend fun spokenCount(): Int = wordDao.countSpoken()
    suspend fun playedCountOn(date: String = LocalDate.now().toString()): Int =
        playDao.countPlayedWordsOn(date)

    /**
     * Gives 0L when no bird is main, so check-ins and notes are then filed under id 0.
     */
    private suspend fun mainBirdId() = mainBird()?.id ?: 0L

    suspend fun completeCheckin(date: String = LocalDate.now().toString()) {
        val birdId = mainBirdId()
        // The status string "learned" is what streakDays and daysSinceLastTrained filter on.
        checkinDao.insert(Checkin(date, "learned", birdId))
    }

    suspend fun isCheckedIn(date: String = LocalDate.now().toString()): Boolean {
        val birdId = mainBirdId()
        // A row with any status, "missed" included, counts as checked in.
        return checkinDao.getByDate(date, birdId) != null
    }

    suspend fun markMissed(date: String) {
        val birdId = mainBirdId()
        checkinDao.insert(Checkin(date, "missed", birdId))
    }

    suspend fun checkinsBetween(start: String, end: String): List<Checkin> {
        val birdId = mainBirdId()
        // The dates are ISO strings from LocalDate.toString, so a string range matches the date
        // range.
        return checkinDao.getRange(start, end, birdId)
    }

    suspend fun allCheckins(): List<Checkin> {
        val birdId = mainBirdId()
        return checkinDao.getAll(birdId)
    }

    suspend fun playedDatesBetween(start: String, end: String): List<String> =
        playDao.getDatesInRange(start, end)

    /** 云同步拉取的词合并本地:按 text / id 去重；新词 sortOrder 排尾 */
    suspend fun mergeRemoteWords(remote: List<Api.RemoteWord>) {
        val local = wordDao.getAll()
        val localTexts = local.map { it.text }.toSet()
        val localIds = local.map { it.id }.toSet()
        // Example: if the highest local sortOrder is 5, new words get 6, 7 and so on. A blank
        // remote id becomes "w6", "w7" and so on, skipping ids already taken.
        val nextOrder = (local.maxOfOrNull { it.sortOrder } ?: 0) + 1
        // Holds every remote id as well as every local id, so a generated id cannot clash with an
        // id that comes later in the same batch.
        val takenIds = (localIds + remote.map { it.id }).toMutableSet()
        val toAdd = remote
            .filter { it.text.isNotBlank() && it.text !in localTexts && it.id !in localIds }
            .mapIndexed { i, r ->
                Word(
                    id = r.id.ifBlank { generateSequence(nextOrder + i) { it + 1 }.map { "w$it" }.first { takenIds.add(it) } },
                    text = r.text,
                    stage = r.stage,
                    sortOrder = nextOrder + i,
                    addedAt = LocalDate.now().toString(),
                )
            }
        // Skips the write when every remote word was already present or blank.
        if (toAdd.isNotEmpty()) wordDao.upsertAll(toAdd)
    }

    suspend fun streakDays(today: LocalDate = LocalDate.now()): Int {
        val learned = allCheckins().filter { it.status == "learned" }.map { it.date }.toSet()
        // The count starts today if today is checked in, else yesterday, so a day not yet trained
        // keeps the streak alive. Example: learned on the 10th and 11th, today the 12th without a
        // check-in, gives 11 and 10, so the result is 2.
        var d = if (learned.contains(today.toString())) today else today.minusDays(1)
        var n = 0
        while (learned.contains(d.toString())) { n++; d = d.minusDays(1) }
        return n
    }

    /** 距最近一次学会打卡的天数(从未打卡返回 Int.MAX_VALUE) */
    suspend fun daysSinceLastTrained(today: LocalDate = LocalDate.now()): Int {
        // The maximum ISO date string is the latest date, because that format sorts lexically.
        val last = allCheckins().filter { it.status == "learned" }.map { it.date }.maxOrNull()
            ?: return Int.MAX_VALUE
        // Gives 0 when the last learned check-in is today.
        return ChronoUnit.DAYS.between(LocalDate.parse(last), today).toInt()
    }

    suspend fun markSpoken(wordId: String, date: String = LocalDate.now().toString()) {
        wordDao.markSpoken(wordId, date)
    }
    suspend fun unmarkSpoken(wordId: String) {
        wordDao.unmarkSpoken(wordId)
    }

    suspend fun updateBird(bird: Bird) {
        database.birdDao().update(bird)
    }

    suspend fun insertBird(bird: Bird): Long = database.birdDao().insert(bird)

    suspend fun deleteBird(bird: Bird) {
        database.birdDao().delete(bird.id)
        // File deletions are wrapped so a missing or locked file does not stop the rest.
        runCatching { hatchPhotoFile(bird.id).delete() }
        runCatching { File(File(context.filesDir, "avatars"), "${bird.id}.jpg").delete() }
        // When the main bird is deleted, the first remaining bird becomes main. If none remain, no
        // bird is main.
        if (bird.isMain) database.birdDao().getAll().firstOrNull()?.let { database.birdDao().setMain(it.id) }
    }

    /**
     * This is the same path that deleteBird removes.
     */
    fun avatarFile(birdId: Long): File =
        File(File(context.filesDir, "avatars").also { it.mkdirs() }, "$birdId.jpg")

    suspend fun addMilestone(title: String, date: String = LocalDate.now().toString()) {
        database.milestoneDao().insert(Milestone(date = date, title = title))
    }

    suspend fun allMilestones() = database.milestoneDao().getAll()

    suspend fun toggleWordFavorite(id: String, fav: Boolean) {
        wordDao.setFavorite(id, fav)
    }

    suspend fun setWordMimicking(id: String, mark: Boolean) {
        wordDao.setMimicking(id, mark)
    }

    fun hatchPhotoFile(birdId: Long): File = File(hatchDir, "$birdId.jpg")

    suspend fun saveNote(date: String, photoPath: String?, noteText: String, title: String = "", mood: String = "", location: String = "", tags: String? = null, birdId: Long? = null, weather: String = "") {
        // photoPaths and birdId are carried over from the existing note. title, mood, tags,
        // location and weather are replaced by the arguments, so omitted ones become blank or null.
        val prev = getNote(date)
        // The bird id comes from the argument first, then from the previous note, then from the
        // main bird. The updatedAt format is date, a space and time to the second, so getNote can
        // pick the newest note by comparing strings.
        noteDao.upsert(
            CheckinNote(
                date = date, photoPath = photoPath, noteText = noteText,
                updatedAt = "${LocalDate.now()} ${LocalTime.now().withNano(0)}",
                photoPaths = prev?.photoPaths,
                birdId = birdId ?: prev?.birdId ?: mainBirdId(),
                title = title,
                mood = mood,
                tags = tags,
                location = location,
                weather = weather,
            )
        )
    }

    /**
     * One fixed file per date. The timestamped variant below lets one date hold several photos.
     */
    fun notePhotoFile(date: String): File = File(checkinPhotosDir, "$date.jpg")
    // 带时间戳的唯一文件名
    fun newNotePhotoFile(date: String): File = File(checkinPhotosDir, "${date}_${System.currentTimeMillis()}.jpg")

    /**
     * The note of the date last saved under any bird (main bird first), so a note linked to a
     * non-main bird is read back too.
     */
    suspend fun getNote(date: String) = (listOf(mainBirdId()) + allBirds().map { it.id }).distinct()
        .mapNotNull { noteDao.getByDate(date, it) }.maxByOrNull { it.updatedAt.orEmpty() }

    /** 当日所有照片（多图）；缺失返回空 */
    suspend fun notePhotos(date: String): List<String> {
        // Gives an empty list when no note exists for the date under any bird.
        val n = getNote(date) ?: return emptyList()
        // Unparseable JSON counts as no array, and the single photoPath is used instead.
        val arr = n.photoPaths?.let { runCatching { JSONArray(it) }.getOrNull() }
        if (arr != null && arr.length() > 0) {
            // Blank entries are dropped.
            return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        }
        return n.photoPath?.let { listOf(it) } ?: emptyList()
    }

    /** 同日追加照片（最多 9 张，超出丢弃最早的） */
    suspend fun addNotePhoto(date: String, path: String) {
        val prev = getNote(date)
        // Starts from the photos the note shows, so a single photoPath is kept in the array.
        val list = notePhotos(date).toMutableList()
        // A path already in the list leaves the note unchanged.
        if (list.contains(path)) return
        list.add(path)
        // Example: with 9 photos, adding a tenth removes index 0, the oldest.
        if (list.size > 9) list.removeAt(0)
        // Only the photoPaths array is written, and photoPath, already in it, is cleared. Other
        // fields carry over from the previous note, with blank defaults if there was none.
        noteDao.upsert(CheckinNote(
            date = date, photoPath = null, noteText = prev?.noteText ?: "",
            updatedAt = "${LocalDate.now()} ${LocalTime.now().withNano(0)}",
            photoPaths = JSONArray(list).toString(),
            birdId = prev?.birdId ?: mainBirdId(),
            title = prev?.title ?: "",
            mood = prev?.mood ?: "",
            tags = prev?.tags,
            location = prev?.location ?: "",
            weather = prev?.weather ?: "",
        ))
    }

    /** 删除指定日期某张照片（同步删 photoPaths 数组 + 文件） */
    suspend fun deleteNotePhoto(date: String, path: String) {
        // The file is deleted even when the date has no note.
        runCatching { File(path).delete() }
        val prev = getNote(date) ?: return
        val arr = prev.photoPaths?.let { runCatching { JSONArray(it) }.getOrNull() }
        // A null or unparseable array gives an empty list. Because photoPath is also written as
        // null, a note that had only the single photoPath loses it.
        val list = arr?.let { (0 until it.length()).map { i -> it.optString(i) }.toMutableList() } ?: mutableListOf()
        list.remove(path)
        // The note is rewritten even if the path was not in the list, which refreshes updatedAt.
        noteDao.upsert(CheckinNote(
            date = date, photoPath = null, noteText = prev.noteText,
            updatedAt = "${LocalDate.now()} ${LocalTime.now().withNano(0)}",
            photoPaths = JSONArray(list).toString(),
            birdId = prev.birdId,
            title = prev.title,
            mood = prev.mood,
            tags = prev.tags,
            location = prev.location,
            weather = prev.weather,
        ))
    }

    /** 该日播放过的词文本 */
    suspend fun wordsLearnedOn(date: String): List<String> {
        // The DAO's id order is kept. Ids with no matching word are dropped.
        val ids = playDao.getPlayedWordIdsOn(date)
        if (ids.isEmpty()) return emptyList()
        val byId = wordDao.getAll().associateBy { it.id }
        return ids.mapNotNull { byId[it]?.text }
    }

    /**
     * Lists only the main bird's notes, while getNote searches across all birds.
     */
    suspend fun allNotes() = noteDao.getAll(mainBirdId())

    /**
     * One recording per word, so a new recording replaces the file at the same path.
     */
    fun recordingFile(wordId: String): File = File(recordingsDir, "$wordId.m4a")
    suspend fun playsCountByWord(wordId: String): Int = playDao.countPlaysByWord(wordId)
    suspend fun learnedDaysByWord(wordId: String): Int = playDao.countDaysByWord(wordId)

    suspend fun playsByWord(wordId: String) = playDao.getByWord(wordId)

    /**
     * The word is marked recorded first. Then today's play is inserted, and learned days are
     * counted again so the count includes today.
     */
    suspend fun saveRecording(word: Word, durationMs: Int) {
        val file = recordingFile(word.id)
        val today = LocalDate.now().toString()
        wordDao.markRecorded(word.id, file.absolutePath, durationMs, today)
        playDao.insert(WordPlay(wordId = word.id, date = today))
        val days = playDao.countDaysByWord(word.id)
        wordDao.updateLearnedDays(word.id, days)
    }

    suspend fun deleteRecording(word: Word) {
        wordDao.clearRecorded(word.id)
        runCatching { recordingFile(word.id).delete() }
        // Also removes a backup copy with a .bak suffix, if one is there.
        runCatching { File(recordingsDir, "${word.id}.m4a.bak").delete() }
    }

    /** 加自定义词;id 带 u 前缀与 seed 区分 */
    suspend fun addWord(text: String): Word {
        // The word goes after the highest sortOrder. The "u" plus milliseconds id keeps it apart
        // from the "w" ids.
        val nextOrder = (wordDao.getAll().maxOfOrNull { it.sortOrder } ?: 0) + 1
        val w = Word("u${System.currentTimeMillis()}", text.trim(), stage = 1, sortOrder = nextOrder, addedAt = LocalDate.now().toString())
        wordDao.upsertAll(listOf(w))
        return w
    }

    /** 记录一次播放并刷新该词的学习天数 */
    suspend fun recordPlayed(wordId: String, durationMs: Int = 0, date: String = LocalDate.now().toString()) {
        // 先更新已有记录的时长，再插入
        playDao.updateDurationMs(wordId, date, durationMs)
        playDao.insert(WordPlay(wordId = wordId, date = date, durationMs = durationMs))
        // The count runs after the insert, so the day just played is included in learnedDays.
        val days = playDao.countDaysByWord(wordId)
        wordDao.updateLearnedDays(wordId, days)
        // 记下首次播放日期
        wordDao.touchFirstPlayed(wordId, date)
    }
}
