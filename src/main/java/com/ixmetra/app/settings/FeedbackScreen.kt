/*
 * Renders a feedback form and sends it through Api.sendFeedback. FeedbackScreen keeps the chosen
 * type, description, contact and a submitting flag in remembered state. TypeChips reads the
 * current type and reports picks back through a callback. submit() checks the description, sets
 * submitting to block repeat sends and disable the button, then runs the request in the
 * composition's coroutine scope. On success it shows a toast and calls onBack; on any caught
 * exception it shows a message and clears submitting so the user can retry.
 */
package com.ixmetra.app.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.App
import com.ixmetra.app.AppContainer
import com.ixmetra.app.core.net.Api
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.BirdTextField
import com.ixmetra.app.core.ui.PrimaryButton
import com.ixmetra.app.core.ui.SettingsTopBar
import com.ixmetra.app.core.ui.toast
import kotlinx.coroutines.launch

/**
 * Order matters: index 0 is the preselected type, and the chips appear in this order.
 */
private val FEEDBACK_TYPES = listOf("功能建议", "使用问题", "内容纠错", "其他")

/**
 * 意见反馈：问题类型 chip + 描述（≤500字）+ 选填联系方式。
 * 失败文案：RATE_LIMITED「提交太频繁了，过一会儿再试」，CONTENT_INVALID「内容太长了，最多 500 字」，
 * 其他情况「网络没连上，稍后再试」；成功 toast「感谢反馈」后退回上级。
 */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Assumes the application object is App, or the cast throws; the container supplies the
    // deviceId sent with each report.
    val container = (context.applicationContext as App).container
    // This scope is cancelled when FeedbackScreen leaves composition, which also ends any request
    // still running.
    val scope = rememberCoroutineScope()
    var type by remember { mutableStateOf(FEEDBACK_TYPES[0]) }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }

    // The blank check runs before the submitting guard, so an empty form always shows the hint;
    // for example "   " is blank, so no request is made.
    fun submit() {
        if (content.isBlank()) {
            toast(context, "写两句问题描述，我们才知道改哪")
            return
        }
        // Blocks a second tap that lands before recomposition has disabled the button.
        if (submitting) return
        submitting = true
        scope.launch {
            try {
                // The type label is added in brackets, so type 其他 with content " abc " is sent as
                // 【其他】abc. This prefix is counted on top of the 500 characters the field allows.
                Api.sendFeedback("【$type】${content.trim()}", contact.trim(), container.deviceId())
                toast(context, "感谢反馈")
                // submitting is left true here because the screen is being closed.
                onBack()
            } catch (e: Api.ApiException) {
                // Maps the ApiException error code to a message; unknown codes get the same text
                // as a network failure.
                val msg = when (e.error) {
                    "RATE_LIMITED" -> "提交太频繁了，过一会儿再试"
                    "CONTENT_INVALID" -> "内容太长了，最多 500 字"
                    else -> "网络没连上，稍后再试"
                }
                toast(context, msg)
                submitting = false
            } catch (e: Exception) {
                toast(context, "网络没连上，稍后再试")
                submitting = false
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BirdColors.bg)
    ) {
        SettingsTopBar("意见反馈", onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("问题类型", color = BirdColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            TypeChips(current = type, onPick = { type = it })

            // Input longer than 500 characters is rejected as a whole, not cut down, so a paste
            // that would overflow leaves the old text unchanged. Length counts UTF-16 chars.
            BirdTextField(
                value = content,
                onValueChange = { if (it.length <= 500) content = it },
                label = "问题描述（最多 500 字）",
                singleLine = false,
                minLines = 4,
            )
            Text(
                "${content.length}/500",
                color = BirdColors.inkSoft,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.End,
            )

            // Same reject-whole rule as the description, with a 100 character limit.
            BirdTextField(
                value = contact,
                onValueChange = { if (it.length <= 100) contact = it },
                label = "联系方式（选填，微信/手机号，最多 100 字）",
            )

            Spacer(Modifier.height(4.dp))
            // Disabled while submitting, which works with the guard in submit() to allow only one
            // request at a time.
            PrimaryButton(
                text = "提交反馈",
                onClick = ::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting,
            )

            Text(
                "您的每一条反馈都会帮助我们改进，感谢支持。",
                color = BirdColors.inkSoft,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Stateless: draws each label as a pill, highlights the one equal to current and only reports taps
 * through onPick.
 */
@Composable
private fun TypeChips(current: String, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FEEDBACK_TYPES.forEach { t ->
            val selected = t == current
            Text(
                t,
                color = if (selected) BirdColors.tealDeep else BirdColors.ink,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) BirdColors.tiffanyLight else BirdColors.surfaceContainerLow)
                    .clickable { onPick(t) }
                    .padding(horizontal = 18.dp, vertical = 10.dp),
            )
        }
    }
}
