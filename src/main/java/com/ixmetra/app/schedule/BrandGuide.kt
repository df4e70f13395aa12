package com.ixmetra.app.schedule

// ── 后台运行限制（电池优化白名单）────────────────────────────────────────────────

internal data class BrandGuide(val key: String, val name: String, val steps: List<String>)
