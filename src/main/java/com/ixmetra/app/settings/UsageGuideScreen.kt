/*
 * Shows the in-app usage guide as two cards under a top bar: a fixed list of numbered steps, and
 * an FAQ card whose answers appear only while the view model's ui.faqOpen is true. The screen
 * builds a SettingsViewModel from the App container and collects its ui flow, so a tap on the FAQ
 * row goes to the view model and the next emitted state decides whether the answers are drawn. The
 * step and FAQ texts are constant lists of title-to-body pairs, drawn in list order.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.core.ui.BirdCard
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.SettingsTopBar

// 使用步骤：各步都对应应用里已有的页面。
private val GUIDE_STEPS = listOf(
    "1. 建档" to "在「我的」里添加鸟宝，填名字、品种和出壳日期；第一只自动成为主鸟。",
    "2. 录句子" to "在句子库里选一句，按引导录下您的声音，试听满意再保存。",
    "3. 定时播放" to "在提醒设置里打开早/午/晚时段，到点自动给鸟宝循环播放。",
    "4. 记成长" to "在成长页写日记、拍照、记下它第一次开口的日子。",
)

/**
 * Each pair is a question and its answer, both drawn as plain text when the FAQ is open.
 */
private val FAQ = listOf(
    "到点没有播放？" to "请在系统设置里允许本应用自启动、关闭省电限制。",
    "数据存在哪里？" to "全部保存在本机，不上传、不需要登录。",
    "可以养几只鸟？" to "可以建多只档案，教学内容跟随主鸟。",
)

/** 本软件使用说明：几步上手 + 可折叠的常见问题。 */
@Composable
fun UsageGuideScreen(onBack: () -> Unit) {
    // Only the application context reaches the view model below, so it never holds this
    // composition's context.
    val context = LocalContext.current
    // The cast requires the application class to be App and throws ClassCastException otherwise.
    val container = (context.applicationContext as App).container
    // viewModel returns the instance already stored for the current ViewModelStoreOwner, so the
    // factory runs only when none exists yet.
    val vm: SettingsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and returns a SettingsViewModel, so the cast holds
            // only because this call site asks for that type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SettingsViewModel(container.wordRepository, container.settings, context.applicationContext) as T
        },
    )
    // Reading ui during composition makes the screen recompose on each emitted state, which is how
    // a faqOpen change shows up below.
    val ui by vm.ui.collectAsState()
    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        SettingsTopBar("使用说明", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BirdCard {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each step shows its title in ink and its body in the softer inkSoft colour.
                    GUIDE_STEPS.forEach { (title, text) ->
                        Text(title, color = BirdColors.ink, fontSize = 16.sp)
                        Text(text, color = BirdColors.inkSoft, fontSize = 14.sp)
                    }
                }
            }
            BirdCard {
                Column(Modifier.padding(vertical = 4.dp)) {
                    // The row's click handler calls vm.toggleFaq; no local flag is kept here.
                    SettingRowIcon(Icons.Filled.QuestionAnswer, "常见问题", null, false) { vm.toggleFaq() }
                    // The answers are drawn only while faqOpen is true; otherwise the card holds
                    // just the row.
                    if (ui.faqOpen) {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            FAQ.forEach { (q, a) ->
                                Text(q, color = BirdColors.ink, fontSize = 15.sp)
                                Text(a, color = BirdColors.inkSoft, fontSize = 14.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
