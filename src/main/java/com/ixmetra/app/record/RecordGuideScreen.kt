package com.ixmetra.app.record

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.App
import com.ixmetra.app.core.ui.BirdCard
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.PrimaryButton

/**
 * 录音引导：录音前的几条要领。storedWordId 为已有句子的 id（重录），null 表示录一句新的。
 */
@Composable
fun RecordGuideScreen(storedWordId: String?, onStartRecord: () -> Unit) {
    val repo = (LocalContext.current.applicationContext as App).container.wordRepository
    val wordText by produceState<String?>(null, storedWordId) {
        value = storedWordId?.let { id -> repo.getAllWords().firstOrNull { it.id == id }?.text }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(BirdColors.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("录音引导", color = BirdColors.tealDeep, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            wordText?.let { "要录的句子：$it" } ?: "下一步写下要教的句子，再录下你的声音",
            color = BirdColors.ink,
            fontSize = 15.sp,
        )
        BirdCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    "1. 找一个安静的地方，关掉电视和风扇",
                    "2. 手机离嘴 10-20 厘米，用平常的语气说",
                    "3. 每次只录一句，最长 15 秒，停顿一会儿会自动结束",
                    "4. 录完先试听，满意再保存",
                ).forEach { Text(it, color = BirdColors.inkSoft, fontSize = 14.sp) }
            }
        }
        Spacer(Modifier.weight(1f))
        PrimaryButton("开始录音", onStartRecord, Modifier.fillMaxWidth())
    }
}
