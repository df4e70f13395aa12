/*
 * Gathers the typed preference keys used with the settings DataStore, and SettingsStore's setInt,
 * setBool, setString and setLong take these keys, with each key's type parameter deciding which
 * setter fits. The string given to each factory is the name the value is saved under, so changing
 * that string leaves previously saved values unreachable, while the Kotlin property name can
 * change freely.
 */
package com.ixmetra.app.core.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * DataStore 键集合。
 */
object SettingsKeys {
    /**
     * Reading a key that was never written gives null, so each reader must choose its own default,
     * for example treating privacy as not yet accepted.
     */
    val PRIVACY_ACCEPTED = booleanPreferencesKey("privacy_accepted")
    /**
     * Long-typed, so it is written with setLong, not setInt.
     */
    val MAIN_BIRD_ID = longPreferencesKey("main_bird_id")

    val MORNING_ENABLED = booleanPreferencesKey("morning_enabled")
    /**
     * Each of the three periods pairs an enable flag with a separate Int minute key, so turning a
     * period off keeps its stored minute.
     */
    val MORNING_MINUTE = intPreferencesKey("morning_minute")
    val NOON_ENABLED = booleanPreferencesKey("noon_enabled")
    val NOON_MINUTE = intPreferencesKey("noon_minute")
    val EVENING_ENABLED = booleanPreferencesKey("evening_enabled")
    val EVENING_MINUTE = intPreferencesKey("evening_minute")

    /**
     * Speed here is a String, unlike the Int percentage kept under PLAY_SPEED_PCT.
     */
    val ADD_SPEED = stringPreferencesKey("add_speed")
    val REPEAT_COUNT = intPreferencesKey("repeat_count")
    val TOTAL_DURATION_MIN = intPreferencesKey("total_duration_min")
    val SENTENCE_GAP_SEC = intPreferencesKey("sentence_gap_sec")

    val ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")

    /** 是否已看过品牌欢迎页。 */
    val BRAND_SEEN = booleanPreferencesKey("brand_welcome_seen")

    val ELDER_MODE = booleanPreferencesKey("elder_mode")
    val FONT_SCALE = stringPreferencesKey("font_scale")

    // 早/午/晚三档播放分钟数
    val MORNING_PLAY_MIN = intPreferencesKey("morning_play_min")
    val NOON_PLAY_MIN = intPreferencesKey("noon_play_min")
    val EVENING_PLAY_MIN = intPreferencesKey("evening_play_min")

    // 课程计划的课程 id。
    val COURSE_PLAN_IDS = stringPreferencesKey("course_plan_ids")

    // 白名单提示条被忽略时的时间戳。
    val WHITELIST_DISMISSED_AT = longPreferencesKey("whitelist_dismissed_at")

    // 设备 id 与解锁凭证。
    val DEVICE_ID = stringPreferencesKey("device_id")
    val UNLOCK_TOKEN = stringPreferencesKey("unlock_token")

    // AI 小鸟上次结算日。
    val LAST_SETTLED_DATE = stringPreferencesKey("last_settled_date")

    // AI 小鸟是否已提醒过。
    val AI_REMINDED = booleanPreferencesKey("ai_reminded")

    // 激活码。
    val ACTIVATION_CODE = stringPreferencesKey("activation_code")

    // 漏卡断档。
    val MISSED_DATE = stringPreferencesKey("missed_date")   // 最近一段断档的日期
    /**
     * The missed date and the missed count are separate keys, so code that changes one should
     * write both in a single update block to keep them consistent.
     */
    val MISSED_COUNT = intPreferencesKey("missed_count")    // 断档天数
    /**
     * Stored as an Int, not a Boolean, so it can hold more than on or off.
     */
    val UPDATE_DOT = intPreferencesKey("update_dot")        // 更新小红点
    val PET_OWNER_TITLE = stringPreferencesKey("pet_owner_title") // 宠主称号
    val BIRD_FRIEND_ID = stringPreferencesKey("bird_friend_id")   // 鸟友号

    /** 提醒总开关及 08/14/20 三档开关。 */
    val REMINDER_MASTER = booleanPreferencesKey("reminder_master_enabled")
    /**
     * Stored names carry the hours 08, 14 and 20. The master switch is its own key, so each
     * per-hour flag keeps its value while the master is off.
     */
    val REMINDER_MORNING = booleanPreferencesKey("reminder_08_enabled")
    val REMINDER_NOON = booleanPreferencesKey("reminder_14_enabled")
    val REMINDER_EVENING = booleanPreferencesKey("reminder_20_enabled")

    /** 自定义提醒时段 JSON 数组：[{"start":..,"end":..}]。 */
    val REMINDER_CUSTOM_SLOTS = stringPreferencesKey("reminder_custom_slots")

    /** 账号头像。 */
    val ACCOUNT_AVATAR = stringPreferencesKey("account_avatar")

    /** 音量上限。 */
    val VOLUME_CAP = intPreferencesKey("volume_cap")
    /** 播放速率百分比（100=1.0×）。 */
    val PLAY_SPEED_PCT = intPreferencesKey("play_speed_pct")

    /** 已保存海报计数。 */
    val POSTER_COUNT = intPreferencesKey("poster_saved_count")

    /** 首页小贴士：打乱后的序号队列（逗号分隔）与已显示到的位置。 */
    val TIP_QUEUE = stringPreferencesKey("tip_queue")
    /**
     * Read together with TIP_QUEUE: a queue "3,0,2" with position 1 points at entry 0.
     */
    val TIP_POS = intPreferencesKey("tip_pos")
}
