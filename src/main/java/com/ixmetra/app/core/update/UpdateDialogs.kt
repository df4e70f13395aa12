/*
 * Renders the app-update dialogs from an UpdateManager.UiState. UpdateFlow picks a branch by the
 * state's type: Prompt shows PromptDialog, and Failed shows a toast once plus a retry dialog.
 * PromptDialog splits the version notes into lines and passes them to UpdateDetailCard, with a
 * pulsing VersionBadge above them. The file holds no state of its own, so every choice comes from
 * the ui value and info.force. User actions leave only through the onImmediate, onDismiss and
 * onRetry callbacks. In the prompt, force true removes every dismissal path: the dismiss request,
 * back press, outside click, close button and the later button.
 */
package com.ixmetra.app.core.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixmetra.app.core.net.Api
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.toast

/**
 * 更新相关弹窗。
 *
 * 同一时刻只渲染一个弹窗，由 [UpdateManager.UiState] 决定入口；本组件
 * 只负责单纯渲染。
 */
@Composable
fun UpdateFlow(
    ui: UpdateManager.UiState,
    onImmediate: (Api.VersionInfo) -> Unit,
    onDismiss: () -> Unit,
    onRetry: (Api.VersionInfo) -> Unit,
) {
    // Hidden and Downloading compose nothing, so moving into either state removes whatever dialog
    // was shown before. Only the state's type, not its contents, decides which branch renders.
    when (ui) {
        is UpdateManager.UiState.Hidden -> Unit
        is UpdateManager.UiState.Prompt -> PromptDialog(
            info = ui.info,
            onImmediate = onImmediate,
            onDismiss = onDismiss,
        )
        // 下载中不显示应用内 UI，Downloading 分支为 no-op。
        is UpdateManager.UiState.Downloading -> Unit
        is UpdateManager.UiState.Failed -> {
            // The context is read here, during composition, because the effect block below is a
            // coroutine, and CompositionLocals cannot be read there.
            val context = LocalContext.current
            // 提示失败原因，并给出重试按钮
            LaunchedEffect(Unit) {
                // Because LaunchedEffect is keyed on Unit, it runs once when this branch enters
                // composition. If a new Failed value with another errorCode arrives while this
                // branch stays shown, no second toast or settings redirect happens.
                if (ui.errorCode == UpdateManager.ERR_NEED_INSTALL_PERMISSION) {
                    context.toast("请先开启「允许安装未知应用」权限再试")
                    // 引导用户去设置页打开权限
                    runCatching {
                        // The package: URI opens the unknown-sources setting for this app's own
                        // package. runCatching drops any exception from building or starting the
                        // intent, so the toast above stays and nothing is thrown out of the
                        // effect.
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.packageName)
                        )
                        context.startActivity(intent)
                    }
                } else {
                    // Every error code other than the install-permission one gets the generic
                    // message and no settings redirect.
                    context.toast("下载失败，请稍后重试")
                }
            }
            // No DialogProperties are passed, so back press and outside taps still raise the
            // dismiss request. The lambda ignores that request when the update is forced, which
            // keeps the retry dialog on screen.
            Dialog(onDismissRequest = { if (!ui.info.force) onDismiss() }) {
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(24.dp))
                        .background(BirdColors.cardBg)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("更新失败", color = BirdColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(20.dp))
                    // Retry passes back the same VersionInfo that failed, so the caller restarts
                    // with the same version data it had before.
                    Button(
                        onClick = { onRetry(ui.info) },
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(containerColor = BirdColors.tealBtn),
                        content = updateDownloadButtonContent,
                    )
                }
            }
        }
    }
}

// —— 单个弹窗 ——

/**
 * 「发现新版本」弹窗：
 *  - 顶部 192dp 头图区域，居中放一个 96dp 圆形容器装 48dp 升级图标；
 *    非强制更新时右上角显示 40dp 关闭按钮（背景 0.5 alpha 卡片色）。
 *  - 内容区上移 32dp，居中显示「发现新版本」标题、版本号 badge 与更新内容卡片。
 *  - 底部主按钮「立即更新」+ 次按钮「以后再说」（非强制才显示）。
 */
@Composable
private fun PromptDialog(
    info: Api.VersionInfo,
    onImmediate: (Api.VersionInfo) -> Unit,
    onDismiss: () -> Unit,
) {
    // The notes become one item per non-blank line, each trimmed. For example, "Fix A/details\n\n
    // Speed up  " gives ["Fix A/details", "Speed up"]. Empty or all-blank notes give an empty
    // list, which UpdateDetailCard replaces with its default items.
    val items = info.notes
        .split('\n')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
    // With force set, the properties turn off back-press and outside-tap dismissal, and the
    // request lambda also does nothing. The update button then remains the only action the user
    // can take.
    Dialog(
        onDismissRequest = { if (!info.force) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !info.force,
            dismissOnClickOutside = !info.force,
        )
    ) {
        // The outer Box adds 24dp side margins. consumeBackKey is attached only when forced, as an
        // extra guard on top of dismissOnBackPress = false; it swallows only the KeyDown of Back.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .let { if (info.force) it.consumeBackKey() else it }
        ) {
            // fillMaxWidth followed by widthIn(max = 400.dp) lets the card span the available
            // width up to 400dp, centred by the parent Box. clip comes before background so the
            // fill takes the rounded corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 400.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(BirdColors.cardBg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 顶部装饰头：圆形 96dp 容器装升级图标，位于正中。
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(192.dp)
                        .background(BirdColors.primaryFixed),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // align(Alignment.Center) overrides the header's TopStart default for this
                    // child only, so the 96dp circle sits in the middle of the 192dp header.
                    Box(
                        modifier = Modifier
                            .size(96.dp)
                            .align(Alignment.Center)
                            .clip(CircleShape)
                            .background(BirdColors.tealBtn),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.SystemUpdate,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Color.White
                        )
                    }
                    // 强制更新模式不显示关闭按钮
                    if (!info.force) {
                        // Padding is applied before size, so the 40dp circle is inset 16dp from
                        // the top-end corner. clip comes before clickable so the press ripple
                        // stays round.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(16.dp)
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(BirdColors.cardBg.copy(alpha = 0.5f))
                                .clickable { onDismiss() },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "关闭",
                                modifier = Modifier.size(20.dp),
                                tint = BirdColors.inkSoft
                            )
                        }
                    }
                }
                // 内容块（视觉上叠到头图之上）
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(y = (-32).dp)
                        .padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The enclosing column is shifted up 32dp with offset. Offset moves drawing
                    // only, so the content overlaps the header's lower edge. The card still
                    // measures the unshifted height, which leaves 32dp of empty card below the
                    // content.
                    Text(
                        text = "发现新版本",
                        color = BirdColors.ink,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(12.dp))

                    // 版本号 chip + 旁边的呼吸 dot 指示器
                    VersionBadge("v${info.versionName}")
                    Spacer(Modifier.height(20.dp))

                    // 更新内容列表（灰色卡片）
                    UpdateDetailCard(items = items)
                    Spacer(Modifier.height(24.dp))

                    // 主操作按钮 立即更新
                    Button(
                        onClick = { onImmediate(info) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = BirdColors.tealBtn,
                            disabledContainerColor = BirdColors.tealBtnDisabled,
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Download,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = BirdColors.tealBtnDisabledInk
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "立即更新",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = BirdColors.tealBtnDisabledInk,
                        )
                    }
                    // The later option is added only when not forced, matching the hidden close
                    // button in the header.
                    if (!info.force) {
                        Spacer(Modifier.height(4.dp))
                        // clip before clickable rounds the ripple. Padding after clickable puts
                        // the 14dp vertical space inside the touch area, so the whole pill is
                        // tappable.
                        Text(
                            text = "以后再说",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(50))
                                .clickable { onDismiss() }
                                .padding(vertical = 14.dp),
                            color = BirdColors.inkSoft,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // This trailing 8dp is measured inside the shifted column, so it sits just
                    // above the 32dp band that the offset leaves empty.
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}

// 吞掉返回键按下事件，避免强制更新弹窗被返回键关闭
private fun Modifier.consumeBackKey(): Modifier = onPreviewKeyEvent { event ->
    event.type == KeyEventType.KeyDown && event.key == Key.Back
}

// ─── 内部子件 ──────────────────────────────────────────────────
/**
 * 版本号 badge：圆角 chip 背景用 tiffanyLight，左侧 8dp 圆点做透明度呼吸动画，
 * 版本号文字用 tealInk。
 */
@Composable
private fun VersionBadge(text: String) {
    // The infinite transition keeps animating for as long as the badge stays in composition.
    val transition = rememberInfiniteTransition(label = "versionDot")
    // pulse runs from 0.4 to 1.0 over 1100ms, then back the same way because of
    // RepeatMode.Reverse, so one bright-and-dim cycle takes 2200ms. pulse is read in composition,
    // so every frame recomposes the badge.
    val pulse by transition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "dotAlpha",
    )
    // CircleShape rounds each corner by half the shorter side, so on this wide row it gives
    // pill-shaped ends rather than a circle.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .clip(CircleShape)
            .background(BirdColors.tiffanyLight)
            .padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        // Only the dot's alpha follows pulse; the chip background and the text keep fixed colors.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(BirdColors.tealBtn.copy(alpha = pulse))
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            color = BirdColors.tealInk,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * 更新内容灰色卡片：
 *  - 标题行：琥珀色图标 +「本次更新包含：」
 *  - 每条条目按 '/' 分隔：第一段为标题，第二段为灰色描述
 *  - 条目之间空 12dp；列表为空时显示默认条目
 */
@Composable
private fun UpdateDetailCard(items: List<String>) {
    // An empty list falls back to three built-in items written in the same title/detail form. A
    // non-empty list is used as given, without checking its contents.
    val safe = if (items.isEmpty()) listOf(
        "优化播放稳定性/提升了长音频的加载速度",
        "增加AI顾问预览/提前体验智能训练建议",
        "修复已知问题/改善了部分机型的UI适配",
    ) else items
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BirdColors.surfaceContainerLow)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This header row is drawn even when the default items are used, followed by a 12dp gap
        // before the first item.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Filled.AutoAwesome,
                contentDescription = null,
                modifier = Modifier
                    .size(20.dp),
                tint = BirdColors.amber,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "本次更新包含：",
                color = BirdColors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(12.dp))
        safe.forEachIndexed { idx, line ->
            val parts = line.split('/')
            // split always returns at least one element, so parts[0] exists even for a line with
            // no '/'. A line that starts with '/' gives an empty title.
            val title = parts[0].trim()
            // getOrNull gives an empty detail when the line has no '/'. For "a/b/c", the detail is
            // "b", and everything after the second '/' is not shown.
            val detail = parts.getOrNull(1)?.trim().orEmpty()
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp),
                    tint = BirdColors.amber,
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the text column the width left after the 20dp icon and the 8dp
                // gap. Long titles therefore wrap instead of pushing past the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = title,
                        color = BirdColors.ink,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                    // The 2dp gap and the gray line are skipped together when the detail is empty.
                    // For example, both "Speed up" and "Speed up/ " show only the title.
                    if (detail.isNotEmpty()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = detail,
                            color = BirdColors.grayBlue,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
            // A gap goes only between items. With three items, spacers follow indices 0 and 1, and
            // none follows the last.
            if (idx < safe.size - 1) Spacer(Modifier.height(12.dp))
        }
    }
}
