/*
 * Backs the settings screen by holding a UiState in a StateFlow that the UI observes. refresh
 * rebuilds that state from the settings snapshot and the repository, resolving viewingId to a
 * stored bird or falling back to the main bird. The profile, title, avatar and font actions each
 * launch a coroutine, write to the repository or settings store, show a toast and then call
 * refresh, so the screen re-reads what was saved. Word list and version checks report through
 * callbacks rather than through the state.
 */
package com.ixmetra.app.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.domain.GoldenPeriodCalculator
import com.ixmetra.app.core.domain.StatsCalculator
import com.ixmetra.app.core.net.Api
import com.ixmetra.app.core.ui.toast
import com.ixmetra.app.core.update.installedVersion
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 设置中心 ViewModel。改名/换种/出壳/健康标注作用于当前档案；
 * 新建档案时若尚无主鸟则设为主鸟；可切换主鸟。
 */
class SettingsViewModel(
    private val repo: WordRepository,
    private val settings: SettingsStore,
    private val context: Context
) : ViewModel() {

    /** 设置页界面状态；bird 为当前查看的档案。 */
    data class UiState(
        val bird: Bird? = null,
        val ageDays: Long? = null,
        val learnDays: Int? = null,
        val faqOpen: Boolean = false,
        val fontScale: String = "standard",
        val ownerTitle: String = "",
        val birdFriendId: String = "",
        val accountAvatar: String? = null,
        val birds: List<Bird> = emptyList(), // 全体档案
        val training: Boolean = false, // 是否处于训练中
        val unlocked: Boolean = false // 是否已存有解锁令牌
    )

    /**
     * Only refresh and toggleFaq write this flow. Because refresh uses copy, faqOpen survives
     * every refresh while the other fields are recomputed from storage.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    // 当前查看的档案 id（null=主鸟）。
    private var viewingId: Long? = null

    /**
     * Chooses which profile the edit actions target. refresh falls back to the main bird when the
     * id is null or matches no stored bird.
     */
    fun selectBird(id: Long?) {
        viewingId = id
        refresh()
    }

    /**
     * Rebuilds the state asynchronously. Callers that read _ui.value right after calling this may
     * still see the previous state until the coroutine finishes.
     */
    fun refresh() {
        viewModelScope.launch {
            val prefs = settings.snapshot()
            // If there is no match and no main bird, bird stays null. The edit actions use
            // _ui.value.bird?.let, so they then write nothing but still show their toasts.
            val bird = viewingId?.let { id -> repo.allBirds().firstOrNull { it.id == id } } ?: repo.mainBird()
            // Without a bird, the golden period status is computed for "八哥" with a null hatch
            // date.
            val species = bird?.species ?: "八哥"
            val status = GoldenPeriodCalculator.status(species, bird?.hatchDate)
            // The friend id is created only once. A missing or empty stored value is replaced by a
            // random number from 100000 to 999999, which is persisted so that later refreshes
            // reuse it.
            val fid = prefs[SettingsKeys.BIRD_FRIEND_ID]?.ifEmpty { null }
                ?: (100000..999999).random().toString().also { settings.setString(SettingsKeys.BIRD_FRIEND_ID, it) }
            // 训练状态：是否处于训练中。
            val stats = StatsCalculator.calculate(repo.getAllWords(), repo.allWordPlays(), repo.allCheckins(), LocalDate.now())
            _ui.update {
                it.copy(
                    bird = bird,
                    ageDays = bird?.hatchDate?.let { h -> GoldenPeriodCalculator.ageDays(h) },
                    learnDays = status.learnDays,
                    fontScale = prefs[SettingsKeys.FONT_SCALE] ?: "standard",
                    ownerTitle = prefs[SettingsKeys.PET_OWNER_TITLE] ?: "",
                    birdFriendId = fid,
                    accountAvatar = prefs[SettingsKeys.ACCOUNT_AVATAR],
                    birds = repo.allBirds(),
                    training = stats.trainingStatus == StatsCalculator.TrainingStatus.TRAINING,
                    unlocked = prefs[SettingsKeys.UNLOCK_TOKEN] != null
                )
            }
        }
    }

    /**
     * Blank names are ignored. The stored name and the toast both use the trimmed text, so "  Bo "
     * is saved as "Bo".
     */
    fun rename(name: String) {
        if (name.isBlank()) return
        viewModelScope.launch {
            // Edits whichever bird the last completed refresh placed in the state.
            _ui.value.bird?.let { repo.updateBird(it.copy(name = name.trim())) }
            toast(context, "已改名：${name.trim()}")
            refresh()
        }
    }

    /** 设置【出壳日期】。 */
    fun setHatchDate(date: LocalDate) {
        // Future dates are rejected before any coroutine starts. Today's date is accepted because
        // isAfter returns false for an equal date.
        if (date.isAfter(LocalDate.now())) {
            toast(context, "出壳日期不能选未来")
            return
        }
        viewModelScope.launch {
            // LocalDate.toString stores the date in ISO yyyy-MM-dd form, which is the same string
            // field that createBird and saveBird pass through.
            _ui.value.bird?.let { repo.updateBird(it.copy(hatchDate = date.toString())) }
            toast(context, "出壳日期已保存")
            refresh()
        }
    }

    /** 切换当前档案的鸟种。 */
    fun setSpecies(species: String) {
        viewModelScope.launch {
            _ui.value.bird?.let { repo.updateBird(it.copy(species = species)) }
            // Choosing "其他" only changes the toast wording. The species string itself is saved
            // unchanged.
            val note = if ("其他" == species) "已切换为其他鸟种，按八哥节奏估算" else "已切换为" + species
            toast(context, note)
            refresh()
        }
    }

    /** 编辑当前档案（姓名 / 鸟种 / 出壳日期 / 头像）。 */
    fun saveBird(name: String, species: String, hatchDate: String?, photoPath: String? = null) {
        if (name.isBlank()) return
        viewModelScope.launch {
            _ui.value.bird?.let {
                // hatchPhotoPath is always replaced, so calling this without photoPath clears any
                // existing photo to null.
                repo.updateBird(it.copy(name = name.trim(), species = species, hatchDate = hatchDate, hatchPhotoPath = photoPath))
            }
            toast(context, "档案已保存")
            refresh()
        }
    }

    /** 删除当前查看的档案。 */
    fun deleteBird() {
        viewModelScope.launch {
            val b = _ui.value.bird ?: return@launch
            // viewingId is reset only when a non-main profile is deleted, so the following refresh
            // shows the main bird.
            if (!b.isMain) viewingId = null // 删的不是主档案时回到主档案
            repo.deleteBird(b)
            toast(context, "已删除档案：${b.name}")
            refresh()
        }
    }

    /** 给当前档案打健康标记。 */
    fun setHealthStatus(status: String) {
        viewModelScope.launch {
            _ui.value.bird?.let { repo.updateBird(it.copy(healthStatus = status)) }
            toast(context, "已标记：$status")
            refresh()
        }
    }

    fun updateAvatar(photoPath: String) {
        viewModelScope.launch {
            _ui.value.bird?.let { repo.updateBird(it.copy(hatchPhotoPath = photoPath)) }
            toast(context, "头像已更新")
            refresh()
        }
    }

    /** 【您的称呼】（空 = 恢复默认）。 */
    fun setOwnerTitle(title: String) {
        viewModelScope.launch {
            // An empty title is stored as an empty string. refresh also maps a missing key to "",
            // so both cases look the same.
            settings.setString(SettingsKeys.PET_OWNER_TITLE, title)
            toast(context, if (title.isEmpty()) "已恢复默认称呼" else "已设置：它叫您$title")
            refresh()
        }
    }

    /** 【账号头像】。 */
    fun setAccountAvatar(photoPath: String) {
        viewModelScope.launch {
            settings.setString(SettingsKeys.ACCOUNT_AVATAR, photoPath)
            toast(context, "头像已更新")
            refresh()
        }
    }

    /** 切换主鸟。 */
    fun switchMain(id: Long) {
        viewModelScope.launch {
            // Changes which bird is main without changing viewingId. An explicitly selected
            // profile therefore stays in view.
            repo.setMainBird(id)
            refresh()
            _ui.value.birds.find { it.id == id }?.let { toast(context, "已切换到 ${it.name}") }
        }
    }

    /** 新建档案；若当前还没有主鸟则自动设为主鸟。 */
    fun createBird(name: String, species: String, hatchDate: String?, photoPath: String? = null) {
        if (name.isBlank()) return
        viewModelScope.launch {
            // Main status is decided when the call runs. The first profile created with no main
            // bird becomes main, and every later one does not.
            val isMain = repo.mainBird() == null
            val n = name.trim()
            repo.insertBird(
                Bird(
                    name = n,
                    species = species,
                    hatchDate = hatchDate,
                    isMain = isMain,
                    createdAt = LocalDate.now().toString(),
                    hatchPhotoPath = photoPath
                )
            )
            toast(context, if (isMain) "档案建好了，开始教$n" else "已添加 $n（教学仍对主鸟）")
            refresh()
        }
    }

    /** 【常见问题】折叠/展开。 */
    fun toggleFaq() {
        // Purely in memory: nothing is persisted, and the value resets when the ViewModel is
        // recreated.
        _ui.update { it.copy(faqOpen = !it.faqOpen) }
    }

    /** 字号：标准 / 大 / 特大。 */
    fun setFontScale(scale: String) {
        viewModelScope.launch {
            settings.setString(SettingsKeys.FONT_SCALE, scale)
            // The raw scale string is stored as given. Any value other than "standard" or "xlarge"
            // gets the large-size toast.
            toast(
                context,
                when (scale) {
                    "standard" -> "已选标准字号"
                    "xlarge" -> "已选特大字号，字更大"
                    else -> "已选大字号"
                }
            )
            refresh()
        }
    }

    /**
     * 拉取最新词库并合并。回调给「已是最新」或「新增 N 句」；
     * 拉取不到时回调网络提示。
     */
    fun updateWordlist(onResult: (String) -> Unit) {
        viewModelScope.launch {
            val list = Api.wordlist()
            // A null list is reported as a network problem, and the repository is left untouched.
            if (list == null) { onResult("网络没连上，稍后再试"); return@launch }
            val before = repo.getAllWords().size
            repo.mergeRemoteWords(list)
            // The number of new phrases comes from the change in word count: 120 before and 125
            // after gives 5. Zero or less is reported as already up to date.
            val added = repo.getAllWords().size - before
            onResult(if (added > 0) "词库已更新，新增 $added 句" else "词库已是最新")
        }
    }

    /**
     * When hasUpdate is false, only the default values are filled in.
     */
    data class UpdateResult(
        val hasUpdate: Boolean,
        val versionCode: Int = 0,
        val versionName: String = "",
        val notes: String = "",
        val apkUrl: String = "",
        val force: Boolean = false,
        val info: Api.VersionInfo? = null,
    )

    /**
     * 【检查更新】：查服务端最新版，返回是否有新版。取不到版本信息时回调 null。
     */
    fun checkUpdate(onResult: (UpdateResult?) -> Unit) {
        viewModelScope.launch {
            val u = Api.version()
            if (u == null) { onResult(null); return@launch }
            // 与当前安装的版本号（清单中的 versionCode）比较
            if (u.versionCode > context.installedVersion) {
                onResult(UpdateResult(true, u.versionCode, u.versionName, u.notes, u.apkUrl, u.force, u))
            } else {
                onResult(UpdateResult(false))
            }
        }
    }
}
