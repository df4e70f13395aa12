/*
 * Shows a consent card that either hands control straight to the agree callback or, on refusal,
 * shows a warning and schedules the disagree callback on a coroutine tied to this composable.
 * Local state decides whether the card or a full-screen policy or agreement document is drawn. A
 * remembered job lets a later tap cancel or restart a pending exit.
 */
package com.ixmetra.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 隐私同意页。文案写清本 App 用到的信息（录音本地不上传/设备识别码/反馈内容）。
 * 同意调用 onAgree；不同意先显示提示，1.2 秒后调用 onDisagree。
 */
@Composable
fun ConsentScreen(onAgree: () -> Unit, onDisagree: () -> Unit) {
    // Selects which document replaces the card; any value other than the two handled strings falls
    // through to the card.
    var view by remember { mutableStateOf<String?>(null) } // null / "policy" / "agree"
    var warn by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Remembered so the pending exit survives recomposition and can still be cancelled by later
    // taps.
    var exitJob by remember { mutableStateOf<Job?>(null) }

    // The early return skips the whole card while a document is open; its back callback resets
    // view to null, so the next recomposition draws the card again.
    when (view) {
        "policy" -> { PrivacyScreen("policy") { view = null }; return }
        "agree" -> { PrivacyScreen("agree") { view = null }; return }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(BirdColors.bg),
        contentAlignment = Alignment.Center,
    ) {
        BirdCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("隐私保护提示", style = MaterialTheme.typography.headlineSmall, color = BirdColors.ink)
                Spacer(Modifier.height(12.dp))
                Text(
                    "欢迎使用「八哥学舌」！教鸟要用到少量信息（详见《隐私政策》）：\n" +
                        "· 录音：只存在您手机本地，不上传；\n" +
                        "· 设备识别码：提交反馈时用来认设备；\n" +
                        "· 反馈内容：您主动提交时才收集。\n\n" +
                        "没有广告、不收位置、不碰通讯录。同意前本 App 不收集任何信息。\n\n" +
                        "完整内容请阅读《隐私政策》《用户协议》。",
                    style = MaterialTheme.typography.bodyLarge, color = BirdColors.ink,
                )
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { view = "policy" }) { Text("《隐私政策》") }
                    TextButton(onClick = { view = "agree" }) { Text("《用户协议》") }
                }
                // warn is only ever set to true here, so once shown the message stays for the life
                // of this composition.
                if (warn) {
                    Text("需要您同意《隐私政策》才能使用本 App", color = BirdColors.red, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                }
                PrimaryButton("同意并继续", {
                    // Cancelling first means an agree tap within 1.2 s of a refusal stops
                    // onDisagree from firing after onAgree.
                    exitJob?.cancel()
                    onAgree()
                }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(4.dp))
                Text(
                    "不同意",
                    modifier = Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(8.dp)).clickable {
                        warn = true
                        // Cancelling before relaunching restarts the countdown on repeated taps:
                        // taps at 0 s and 1 s give a single onDisagree at 2.2 s.
                        exitJob?.cancel()
                        // The job runs in the composition's scope, so it is cancelled and
                        // onDisagree never fires if ConsentScreen leaves composition first.
                        exitJob = scope.launch { delay(1_200); onDisagree() }
                    }.padding(horizontal = 12.dp, vertical = 12.dp),
                    color = BirdColors.tealInk, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "不同意仅退出本次使用，不会收集您的任何信息。",
                    color = BirdColors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
