@file:JvmName("WordDetailViewModelKt")

package com.ixmetra.app.record

import java.time.LocalDate

// 单轮作答时长上限，毫秒。
const val RESPONSE_MAX_MS = 8000

// 倒退计算连续天数：从最晚的日期起逐日往前数；断了停。
fun consecutiveDays(dates: List<String>): Int {
    val set = dates.toSet()
    // ISO yyyy-MM-dd strings sort lexically by date; an empty list or unparsable latest gives 0.
    val latest = dates.maxOrNull() ?: return 0
    var day = runCatching { LocalDate.parse(latest) }.getOrNull() ?: return 0
    var count = 0
    // Dates at latest, latest−1 and latest−3 count 2.
    while (set.contains(day.toString())) {
        count++
        day = day.minusDays(1)
    }
    return count
}
