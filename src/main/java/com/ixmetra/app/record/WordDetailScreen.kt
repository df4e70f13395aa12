package com.ixmetra.app.record

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.core.ui.BackBar
import com.ixmetra.app.core.ui.BirdCard
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.LessonNote
import com.ixmetra.app.core.ui.toast
import kotlinx.coroutines.launch

/** 句子详情：统计、播放、疑似开口、学会、收藏与鸟鸟的响应。 */
@Composable
fun WordDetailScreen(
    wordId: String,
    onBack: () -> Unit,
    onRecord: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val container = (context.applicationContext as App).container
    val vm: WordDetailViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                WordDetailViewModel(container.wordRepository, context.applicationContext) as T
        },
    )
    val ui by vm.ui.collectAsState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(wordId) { vm.init(wordId) }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startResponse() else toast(context, "需要麦克风权限才能录音")
    }
    // While recording, the same button stops the take, so no permission check is needed then.
    val onResponse = {
        val granted = ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (granted || ui.recState == RecState.Recording) vm.startResponse()
        else launcher.launch(android.Manifest.permission.RECORD_AUDIO)
    }

    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        BackBar(onBack)
        val word = ui.word
        if (word == null) {
            Text("加载中…", color = BirdColors.inkSoft, modifier = Modifier.padding(24.dp))
        } else PullToRefreshBox(
            isRefreshing = ui.refreshing,
            onRefresh = { scope.launch { vm.refresh() } },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Text(word.text, color = BirdColors.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Text(
                        listOfNotNull(
                            if (word.recordPath != null) "已录音" else "预设",
                            "已学会".takeIf { word.spoken },
                            "疑似开口".takeIf { word.markMimicking },
                        ).joinToString(" · "),
                        color = BirdColors.inkSoft,
                        fontSize = 13.sp,
                    )
                }
                item {
                    BirdCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("学习天数：${ui.playDays} 天", color = BirdColors.ink, fontSize = 14.sp)
                            Text("播放次数：${ui.playCount} 次", color = BirdColors.ink, fontSize = 14.sp)
                            Text("最近播放：${ui.lastPlayed ?: "还没播放过"}", color = BirdColors.ink, fontSize = 14.sp)
                            Text("连续天数：${consecutiveDays(ui.playDates)} 天", color = BirdColors.ink, fontSize = 14.sp)
                        }
                    }
                }
                ui.switchHint?.let { hint ->
                    item { LessonNote { Text(hint, color = BirdColors.tealDeep, fontSize = 14.sp) } }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = vm::playWord, enabled = word.recordPath != null) {
                            Text(if (ui.wordPlaying) "停止" else "播放录音", color = BirdColors.ink, fontSize = 14.sp)
                        }
                        OutlinedButton(onClick = { onRecord(word.id) }) { RecordButtonLabel(word.recordPath != null) }
                        OutlinedButton(onClick = vm::toggleFavorite) { FavoriteButtonLabel(word) }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = vm::toggleMimicking) {
                            Text(if (word.markMimicking) "取消疑似开口" else "疑似开口", color = BirdColors.ink, fontSize = 14.sp)
                        }
                        OutlinedButton(onClick = vm::markSpoken, enabled = !word.spoken) {
                            Text(if (word.spoken) "已学会" else "标记学会", color = BirdColors.ink, fontSize = 14.sp)
                        }
                    }
                }
                item {
                    BirdCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("鸟鸟的响应", color = BirdColors.tealDeep, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text(
                                "听到它学这句就录下来，最长 ${RESPONSE_MAX_MS / 1000} 秒",
                                color = BirdColors.inkSoft,
                                fontSize = 13.sp,
                            )
                            Button(
                                onClick = onResponse,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (ui.recState == RecState.Recording) BirdColors.red else BirdColors.tealBtn,
                                ),
                            ) {
                                Text(if (ui.recState == RecState.Recording) "停止录鸟声" else "录鸟声")
                            }
                        }
                    }
                }
                items(ui.responses, key = { it.id }) { r ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(BirdColors.cardBg)
                            .clickable { vm.playResponse(r) }
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(r.date, color = BirdColors.ink, fontSize = 14.sp)
                        Text(
                            if (ui.playingResponseId == r.id) "播放中" else "${r.durationMs / 1000} 秒",
                            color = BirdColors.tealBtn,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}
