/*
 * Declares the settings preferences DataStore on Context and converts between a list of start/end
 * string pairs and a JSON array of objects with "start" and "end" fields, so the pairs can be kept
 * as one string preference.
 */
@file:JvmName("SettingsStoreKt")

package com.ixmetra.app.core.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate backs every Context with one DataStore for the file name "settings", and
 * SettingsStore reads and writes through this property.
 */
internal val Context.dataStore by preferencesDataStore(name = "settings")

/** 自定义时段槽 → JSON 数组 [{start,end}]。 */
fun slotsToJson(slots: List<Pair<String, String>>): String {
    val arr = JSONArray()
    slots.forEach { (s, e) -> arr.put(JSONObject().put("start", s).put("end", e)) }
    return arr.toString()
}

/**
 * 解析自定义时段槽。跳过缺少 start 或 end 的项；JSON 解析异常时返回空列表。
 */
fun parseSlots(raw: String?): List<Pair<String, String>> {
    if (raw.isNullOrBlank()) return emptyList()
    return runCatching {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                // Array elements that are not objects give null and are skipped; optString yields
                // a blank value for a missing key, which the check below drops.
                arr.optJSONObject(i)?.let { o ->
                    val s = o.optString("start"); val e = o.optString("end")
                    if (s.isNotBlank() && e.isNotBlank()) add(s to e)
                }
            }
        }
    }.getOrDefault(emptyList())
}
