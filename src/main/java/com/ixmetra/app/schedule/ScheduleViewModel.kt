package com.ixmetra.app.schedule

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.ui.toast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 定时设置：读取/保存三个时段与播放节奏偏好，并重排闹钟。
 */
class ScheduleViewModel(
    private val settings: SettingsStore,
    private val repo: WordRepository,
    private val context: Context
) : ViewModel() {

    /**
     * Holds the values the screen shows. The defaults match the fallbacks that refresh uses for
     * missing keys, so an empty store and a fresh state look the same.
     */
    data class UiState(
        val morningOn: Boolean = true,
        val noonOn: Boolean = false,
        val eveningOn: Boolean = true,
        val repeatCount: Int = 5,
        val sentenceGapSec: Int = 10,
        val totalDurationMin: Int = 30,
        val morningPlayMin: Int = 30,
        val noonPlayMin: Int = 15,
        val eveningPlayMin: Int = 20,
        val volumeCap: Int = 100,
        val playSpeedPct: Int = 100
    )

    /**
     * The setters below write the store first and then patch this copy, while refresh replaces
     * every field from a store snapshot.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Reads one snapshot and copies all eleven fields. A missing key falls back to the UiState
     * default, so with no REPEAT_COUNT stored, repeatCount becomes 5. The work runs in a
     * coroutine, so ui changes only after the launch has done its work.
     */
    fun refresh() {
        viewModelScope.launch {
            val s = settings.snapshot()
            _ui.update {
                it.copy(
                    morningOn = s[SettingsKeys.MORNING_ENABLED] ?: true,
                    noonOn = s[SettingsKeys.NOON_ENABLED] ?: false,
                    eveningOn = s[SettingsKeys.EVENING_ENABLED] ?: true,
                    repeatCount = s[SettingsKeys.REPEAT_COUNT] ?: 5,
                    sentenceGapSec = s[SettingsKeys.SENTENCE_GAP_SEC] ?: 10,
                    totalDurationMin = s[SettingsKeys.TOTAL_DURATION_MIN] ?: 30,
                    morningPlayMin = s[SettingsKeys.MORNING_PLAY_MIN] ?: 30,
                    noonPlayMin = s[SettingsKeys.NOON_PLAY_MIN] ?: 15,
                    eveningPlayMin = s[SettingsKeys.EVENING_PLAY_MIN] ?: 20,
                    volumeCap = s[SettingsKeys.VOLUME_CAP] ?: 100,
                    playSpeedPct = s[SettingsKeys.PLAY_SPEED_PCT] ?: 100
                )
            }
        }
    }

    fun toggleSlot(slot: String, on: Boolean) {
        viewModelScope.launch {
            // Any slot other than "morning" or "noon" maps to the evening key, so an unknown slot
            // toggles evening.
            val key = when (slot) {
                "morning" -> SettingsKeys.MORNING_ENABLED
                "noon" -> SettingsKeys.NOON_ENABLED
                else -> SettingsKeys.EVENING_ENABLED
            }
            // The flag is stored before the reschedule, so the snapshot handed to AlarmScheduler
            // already holds the new value.
            settings.setBool(key, on)
            context.toast(slotLabel(slot) + "播放已" + (if (on) "开" else "关"))
            AlarmScheduler.reschedule(context, settings.snapshot())
            // Re-reads the whole store instead of patching one field. The toggled flag reaches ui
            // only through this second launched coroutine.
            refresh()
        }
    }

    fun setSlotDuration(slot: String, min: Int) {
        // Minutes outside 5..60 are dropped before anything is written. For example, 4 or 61
        // leaves both the store and ui unchanged.
        if (min !in 5..60) return
        viewModelScope.launch {
            val key = when (slot) {
                "morning" -> SettingsKeys.MORNING_PLAY_MIN
                "noon" -> SettingsKeys.NOON_PLAY_MIN
                else -> SettingsKeys.EVENING_PLAY_MIN
            }
            // No reschedule happens here, unlike toggleSlot. saveStrategy is what reschedules from
            // the stored values.
            settings.setInt(key, min)
            _ui.update {
                // Uses the same fallback as the key choice, so the store and ui always change the
                // same slot.
                when (slot) {
                    "morning" -> it.copy(morningPlayMin = min)
                    "noon" -> it.copy(noonPlayMin = min)
                    else -> it.copy(eveningPlayMin = min)
                }
            }
        }
    }

    /**
     * This setter and the ones up to setPlaySpeed apply no range check. Each one writes the store
     * first and then patches only its own ui field.
     */
    fun setRepeat(count: Int) {
        viewModelScope.launch {
            settings.setInt(SettingsKeys.REPEAT_COUNT, count)
            _ui.update { it.copy(repeatCount = count) }
        }
    }

    fun setGap(sec: Int) {
        viewModelScope.launch {
            settings.setInt(SettingsKeys.SENTENCE_GAP_SEC, sec)
            _ui.update { it.copy(sentenceGapSec = sec) }
        }
    }

    fun setGlobalDuration(min: Int) {
        viewModelScope.launch {
            settings.setInt(SettingsKeys.TOTAL_DURATION_MIN, min)
            _ui.update { it.copy(totalDurationMin = min) }
        }
    }

    fun setVolumeCap(pct: Int) {
        viewModelScope.launch {
            settings.setInt(SettingsKeys.VOLUME_CAP, pct)
            _ui.update { it.copy(volumeCap = pct) }
        }
    }

    fun setPlaySpeed(pct: Int) {
        viewModelScope.launch {
            settings.setInt(SettingsKeys.PLAY_SPEED_PCT, pct)
            _ui.update { it.copy(playSpeedPct = pct) }
        }
    }

    fun saveStrategy() {
        viewModelScope.launch {
            // Saves from the in-memory state, not from the store, so whatever ui holds at this
            // moment is what gets written.
            val s = _ui.value
            // 三时段的落地时间固定写为 07:00/12:00/18:00（一天中的分钟数）。
            settings.update { mut ->
                mut.set(SettingsKeys.MORNING_ENABLED, s.morningOn)
                mut.set(SettingsKeys.NOON_ENABLED, s.noonOn)
                mut.set(SettingsKeys.EVENING_ENABLED, s.eveningOn)
                // fmtTime turns 420 back into "7:00".
                mut.set(SettingsKeys.MORNING_MINUTE, 420)
                mut.set(SettingsKeys.NOON_MINUTE, 720)
                mut.set(SettingsKeys.EVENING_MINUTE, 1080)
                mut.set(SettingsKeys.REPEAT_COUNT, s.repeatCount)
                mut.set(SettingsKeys.SENTENCE_GAP_SEC, s.sentenceGapSec)
                mut.set(SettingsKeys.MORNING_PLAY_MIN, s.morningPlayMin)
                mut.set(SettingsKeys.NOON_PLAY_MIN, s.noonPlayMin)
                mut.set(SettingsKeys.EVENING_PLAY_MIN, s.eveningPlayMin)
                mut.set(SettingsKeys.TOTAL_DURATION_MIN, s.totalDurationMin)
                mut.set(SettingsKeys.VOLUME_CAP, s.volumeCap)
                mut.set(SettingsKeys.PLAY_SPEED_PCT, s.playSpeedPct)
            }
            // Runs after update has returned, so the alarms are built from the values just
            // written.
            AlarmScheduler.reschedule(context, settings.snapshot())
        }
    }

    /**
     * Mirrors the key fallback: any unknown slot is labelled as evening.
     */
    private fun slotLabel(slot: String): String = when (slot) {
        "morning" -> "早间"
        "noon" -> "午间"
        else -> "晚间"
    }

    companion object {
        /**
         * The hour is not padded but the minutes are, so 420 gives "7:00" and 1085 gives "18:05".
         * Values of 1440 or more give hours past 23, so 1500 gives "25:00".
         */
        fun fmtTime(minuteOfDay: Int): String =
            "${minuteOfDay / 60}:${(minuteOfDay % 60).toString().padStart(2, '0')}"
    }
}
