/*
 * Builds the settings "About" page in Jetpack Compose. A hard-coded changelog list feeds a
 * scrollable column that shows the mascot, app name, version badge and description, and then draws
 * each entry through ChangelogBlock, which draws each bullet through ChangeLine. The only
 * interactive element is a pill that opens a web page through an ACTION_VIEW intent and shows a
 * toast if that fails. The only state kept is the scroll position, and onBack is passed straight
 * to the top bar.
 */
package com.ixmetra.app.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.R
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.SettingsTopBar
import com.ixmetra.app.core.ui.toast

/**
 * Entries appear on screen in list order, index 0 at the top. An entry with an empty newFeatures
 * or fixes list loses that section in ChangelogBlock, and one with both empty shows only its
 * version and date row.
 */
val AboutChangelog = listOf(
    AboutChangelogItem(
        version = "v0.3.0",
        date = "2026年8月11日",
        newFeatures = listOf(
            "引入全新\"认知游戏\"训练模块，支持进阶词汇。",
            "增强录音时的语音波形可视化。"
        ),
        fixes = listOf(
            "修复了日记条目偶尔离线同步失败的问题。"
        )
    ),
    AboutChangelogItem(
        version = "v0.2.22",
        date = "2026年8月11日",
        newFeatures = listOf(
            "支持多鸟档案管理。",
            "优化主页仪表盘界面。"
        ),
        fixes = emptyList()
    ),
    AboutChangelogItem(
        version = "v0.2.0",
        date = "2026年8月9日",
        newFeatures = listOf(
            "学习模块全面改版。",
            "新增通知环境音。"
        ),
        fixes = emptyList()
    )
)

@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The context is read during composition because LocalContext cannot be read inside the
    // non-composable click lambda that later uses it.
    val ctx = LocalContext.current
    // The outer column does not scroll, so SettingsTopBar stays pinned while only the inner column
    // below it scrolls.
    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        SettingsTopBar("关于", onBack)
        // Padding comes after verticalScroll, so the 24dp and 28dp insets scroll with the content
        // instead of staying fixed around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The clip comes before the background, so both the teal fill and the child image are
            // cut to the 32dp rounded corners.
            Box(
                Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(32.dp))
                    .background(BirdColors.tealBtn),
                contentAlignment = Alignment.Center
            ) {
                // The image is decorative, so it has no content description. Crop fills the whole
                // 96dp square, and the box's clip then rounds its corners.
                Image(
                    painter = painterResource(R.drawable.mascot_bird),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(96.dp)
                )
            }
            Spacer(Modifier.height(16.dp))
            Text("八哥学舌", color = BirdColors.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // Modifier order shapes the badge: clip and background draw the pill, and the padding
            // after them creates the inner space around the icon and text.
            Row(
                Modifier
                    .clip(CircleShape)
                    .background(BirdColors.tiffanyLight)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.NewReleases, null, Modifier.size(14.dp), tint = BirdColors.tealBtn)
                Spacer(Modifier.width(6.dp))
                // The badge shows a literal string that is independent of AboutChangelog, so a new
                // release needs both places edited.
                Text("v0.3.8", color = BirdColors.tealInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = "致力于为爱鸟人士提供专业、温和、科学的鸟类行为训练指南。",
                color = BirdColors.inkSoft,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp
            )
            Spacer(Modifier.height(28.dp))
            HorizontalDivider(color = BirdColors.line)
            Spacer(Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.History, null, Modifier.size(20.dp), tint = BirdColors.tealBtn)
                Spacer(Modifier.width(8.dp))
                Text("版本记录", color = BirdColors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(16.dp))
            // Separators go only between entries. With three entries, lastIndex is 2, so indices 0
            // and 1 each get a spacer, a divider and a spacer, and the last entry gets none.
            AboutChangelog.forEachIndexed { index, item ->
                ChangelogBlock(item)
                if (index < AboutChangelog.lastIndex) {
                    Spacer(Modifier.height(20.dp))
                    HorizontalDivider(color = BirdColors.line)
                    Spacer(Modifier.height(20.dp))
                }
            }
            Spacer(Modifier.height(28.dp))
            // clickable sits after clip and background but before padding, so the whole pill,
            // including its padding, is the touch target and the ripple stays inside the circle.
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .background(BirdColors.warnBg)
                    .clickable {
                        // startActivity throws when no installed app can handle the intent.
                        // Catching Throwable turns that, or any other failure during the launch,
                        // into a toast instead of a crash.
                        try {
                            ctx.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://203.0.113.10/birdtalk/landing/")
                                )
                            )
                        } catch (_: Throwable) {
                            ctx.toast("没有可用的浏览器")
                        }
                    }
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.Language,
                    null,
                    Modifier.size(18.dp),
                    tint = BirdColors.onSecondaryContainer
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "访问官方网站",
                    color = BirdColors.onSecondaryContainer,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(20.dp))
            // The footer lines are plain Text with no click handling, so the contact line is not
            // tappable.
            Text("青禾工作室 出品", color = BirdColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text("联系我们：support@studio.example", color = BirdColors.inkSoft, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text("© 2026 八哥学舌 · 保留所有权利", color = BirdColors.inkSoft, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Draws one changelog entry: a header row with version and date, then up to two bullet sections,
 * each shown only when its list is non-empty.
 */
@Composable
fun ChangelogBlock(item: AboutChangelogItem) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.version, color = BirdColors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            Text(item.date, color = BirdColors.inkSoft, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        if (item.newFeatures.isNotEmpty()) {
            Text("全新功能", color = BirdColors.amber, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            item.newFeatures.forEach { ChangeLine(Icons.Filled.Eco, it) }
        }
        if (item.fixes.isNotEmpty()) {
            // The 10dp gap is added only when a features section sits above. A fixes-only entry
            // therefore starts its heading directly under the header's 10dp spacer, without a
            // doubled gap.
            if (item.newFeatures.isNotEmpty()) Spacer(Modifier.height(10.dp))
            Text("优化与修复", color = BirdColors.amber, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            item.fixes.forEach { ChangeLine(Icons.Filled.CheckCircle, it) }
        }
    }
}

/**
 * Draws one bullet row, with an icon and text sharing the row. Bottom padding of 6dp spaces
 * consecutive bullets.
 */
@Composable
private fun ChangeLine(icon: ImageVector, text: String) {
    Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
        // Top alignment plus 3dp padding lines the 16dp icon up with the first text line. At the
        // default font scale, the 22sp line height leaves (22 − 16) / 2 = 3 units above the icon's
        // centred position. The icon then stays on the first line when the text wraps.
        Icon(icon, null, Modifier.padding(top = 3.dp).size(16.dp), tint = BirdColors.tealBtn)
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text the row's remaining width, so long entries wrap inside it
        // instead of pushing past the screen edge.
        Text(text, color = BirdColors.inkSoft, fontSize = 14.sp, lineHeight = 22.sp, modifier = Modifier.weight(1f))
    }
}
