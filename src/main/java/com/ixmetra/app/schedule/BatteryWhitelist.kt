/*
 * Holds brand-specific step lists for lifting battery limits and enabling auto-start, plus
 * component targets for jumping straight to each vendor's settings screen. All four tables share
 * the brand keys that detectBrandKey returns, so one detected key can select both a guide and a
 * launch target. The guide lookups fall back to the "other" entry, while the open functions have
 * no "other" target and return false for it. Each open function walks its candidates in list order
 * and stops at the first launch that does not throw.
 */
package com.ixmetra.app.schedule

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * 国产 ROM 后台运行限制 + 自启动 引导数据表。
 */
internal val BRAND_GUIDES = listOf(
    BrandGuide(
        "huawei", "华为",
        listOf(
            "打开手机「设置」",
            "点「电池」",
            "点「应用耗电排行」（或耗电详情）",
            "找到「八哥学舌」，点进去",
            "点「电池活动」，选「无限制」",
        ),
    ),
    BrandGuide(
        "xiaomi", "小米",
        listOf(
            "打开手机「设置」",
            "点「应用设置」",
            "点「应用管理」，找到「八哥学舌」",
            "点「省电策略」",
            "选「无限制」",
        ),
    ),
    BrandGuide(
        "oppo", "OPPO",
        listOf(
            "打开手机「设置」",
            "点「电池」",
            "点「应用耗电管理」",
            "找到「八哥学舌」，点进去",
            "选「允许后台运行」",
        ),
    ),
    BrandGuide(
        "vivo", "vivo",
        listOf(
            "打开手机「设置」",
            "点「电池」",
            "点「后台耗电管理」",
            "找到「八哥学舌」，点进去",
            "选「允许后台运行」",
        ),
    ),
    BrandGuide(
        "honor", "荣耀",
        listOf(
            "打开手机「设置」",
            "点「电池」",
            "点「更多电池设置」",
            "找到「八哥学舌」，点进去",
            "选「不限制」",
        ),
    ),
    BrandGuide(
        "other", "其他品牌",
        listOf(
            "打开手机「设置」",
            "找「电池」或「耗电管理」",
            "找到「八哥学舌」，点进去",
            "把省电策略设为「不限制」或「无限制」",
        ),
    ),
)

/**
 * Uses the same keys and order as BRAND_GUIDES; autoStartGuideByKey needs the "other" entry here,
 * because first { } throws NoSuchElementException if no element matches.
 */
internal val AUTO_START_GUIDES = listOf(
    BrandGuide(
        "huawei", "华为",
        listOf(
            "打开手机「设置」",
            "点「应用」→「应用启动管理」",
            "找到「八哥学舌」，点进去",
            "关掉「自动管理」，手动打开「允许自启动」和「允许后台活动」",
        ),
    ),
    BrandGuide(
        "xiaomi", "小米",
        listOf(
            "打开手机「设置」",
            "点「应用设置」→「授权管理」",
            "点「自启动管理」",
            "打开「八哥学舌」的开关",
        ),
    ),
    BrandGuide(
        "oppo", "OPPO",
        listOf(
            "打开手机「设置」",
            "点「应用管理」，找到「八哥学舌」",
            "点「自启动」，打开「允许自启动」",
            "再点「省电策略」，选「允许后台运行」",
        ),
    ),
    BrandGuide(
        "vivo", "vivo",
        listOf(
            "打开手机「设置」",
            "点「应用与权限」→「权限管理」",
            "点「自启动」",
            "打开「八哥学舌」的开关",
        ),
    ),
    BrandGuide(
        "honor", "荣耀",
        listOf(
            "打开手机「设置」",
            "点「应用」→「应用启动管理」",
            "找到「八哥学舌」，点进去",
            "关掉「自动管理」，手动打开「允许自启动」",
        ),
    ),
    BrandGuide(
        "other", "其他品牌",
        listOf(
            "打开手机「设置」，找「应用管理」或「应用」",
            "找到「八哥学舌」，点进去",
            "找「自启动」「开机自启」「后台运行」等入口",
            "全部打开（找不到就在设置里搜「自启动」）",
        ),
    ),
)

// 各厂商应用详情/白名单页的组件路径（best-effort）。
// 跳转失败时抛异常，依次尝试下一个，全部失败返回 false。
internal val BRAND_INTENTS: Map<String, List<Pair<String, String>>> = mapOf(
    "huawei" to listOf(
        "com.huawei.systemmanager" to ".power.ui.HwPowerManagerActivity",
        "com.huawei.systemmanager" to ".power.ui.WhitelistActivity",
    ),
    "xiaomi" to listOf(
        "com.miui.securitycenter" to ".powercenter.PowerCenterActivity",
        "com.miui.securitycenter" to ".powercenter.PowerCenterMainActivity",
    ),
    "oppo" to listOf(
        "com.coloros.safecenter" to ".startupapp.StartupAppListActivity",
        "com.coloros.phonemanager" to ".power.ui.PowerListActivity",
    ),
    "vivo" to listOf(
        "com.vivo.permissionmanager" to ".activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to ".ui.phoneoptimize.BgStartUpManager",
    ),
    "honor" to listOf(
        "com.huawei.systemmanager" to ".power.ui.HwPowerManagerActivity",
        "com.honor.systemmanager" to ".power.ui.HwPowerManagerActivity",
    ),
)

// 各厂商自启动管理页的组件路径（best-effort）。
internal val AUTO_START_INTENTS: Map<String, List<Pair<String, String>>> = mapOf(
    "huawei" to listOf(
        "com.huawei.systemmanager" to ".startupmgr.ui.StartupNormalAppListActivity",
    ),
    "xiaomi" to listOf(
        "com.miui.securitycenter" to ".autostart.AutoStartManagementActivity",
    ),
    "oppo" to listOf(
        "com.coloros.safecenter" to ".startupapp.StartupAppListActivity",
    ),
    "vivo" to listOf(
        "com.vivo.permissionmanager" to ".activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to ".ui.phoneoptimize.BgStartUpManager",
    ),
    "honor" to listOf(
        "com.huawei.systemmanager" to ".startupmgr.ui.StartupNormalAppListActivity",
    ),
)

/**
 * Tries the battery or whitelist screens for brandKey; the "honor" list also tries the huawei
 * package before its own.
 */
internal fun openBrandIntent(context: Context, brandKey: String): Boolean {
    // Keys without an entry, including "other" and any unknown key, return false without
    // attempting a launch.
    val targets = BRAND_INTENTS[brandKey] ?: return false
    for ((pkg, cls) in targets) {
        try {
            // createRelative appends a class starting with "." to the package, e.g.
            // "com.miui.securitycenter" + ".powercenter.PowerCenterActivity" becomes
            // "com.miui.securitycenter.powercenter.PowerCenterActivity"; a missing or refused
            // activity throws, and the catch below moves on to the next pair.
            context.startActivity(Intent().setComponent(ComponentName.createRelative(pkg, cls)))
            // True only means startActivity accepted the launch, not that the user changed any
            // setting.
            return true
        } catch (_: Exception) {
            // try next
        }
    }
    // Reached when every candidate threw.
    return false
}

/**
 * Same first-success loop as openBrandIntent, but over AUTO_START_INTENTS; most brands have one
 * candidate here, vivo has two.
 */
internal fun openAutoStartIntent(context: Context, brandKey: String): Boolean {
    val targets = AUTO_START_INTENTS[brandKey] ?: return false
    for ((pkg, cls) in targets) {
        try {
            context.startActivity(Intent().setComponent(ComponentName.createRelative(pkg, cls)))
            return true
        } catch (_: Exception) {
            // try next
        }
    }
    return false
}

// 按 key 拿引导步骤；找不到就用 "other"。
internal fun brandGuideByKey(key: String): BrandGuide =
    BRAND_GUIDES.firstOrNull { it.key == key } ?: BRAND_GUIDES.first { it.key == "other" }

// 检测当前设备所属品牌，返回 BRAND_GUIDES 里的 key。
internal fun detectBrandKey(): String {
    // Lowercased so a value like "HUAWEI" or "OnePlus" matches the lowercase patterns; the "荣耀"
    // check is unaffected.
    val m = Build.MANUFACTURER.lowercase()
    // The first matching branch wins, so huawei is tested before honor, and substring checks map
    // sub-brands, e.g. "oneplus" becomes "oppo" and "redmi" becomes "xiaomi"; anything unmatched,
    // such as "google", becomes "other".
    return when {
        "huawei" in m -> "huawei"
        "honor" in m || "荣耀" in m -> "honor"
        "xiaomi" in m || "redmi" in m || "mi " in m -> "xiaomi"
        "oppo" in m || "oneplus" in m || "realme" in m -> "oppo"
        "vivo" in m || "iqoo" in m -> "vivo"
        else -> "other"
    }
}

/**
 * Mirrors brandGuideByKey for the auto-start table, so an unknown key such as "samsung" gets the
 * generic "other" steps rather than null.
 */
internal fun autoStartGuideByKey(key: String): BrandGuide =
    AUTO_START_GUIDES.firstOrNull { it.key == key }
        ?: AUTO_START_GUIDES.first { it.key == "other" }
