package com.ixmetra.app.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.PrimaryButton
import com.ixmetra.app.core.ui.SettingsTopBar
import com.ixmetra.app.core.ui.toast

/** 后台运行/自启动引导：按品牌列出步骤，按钮尝试直达厂商设置页，打不开就提示手动设置。 */
@Composable
fun BatteryGuideScreen(brandKey: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val battery = brandGuideByKey(brandKey)
    val autoStart = autoStartGuideByKey(brandKey)
    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        SettingsTopBar("后台运行设置", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("${battery.name}手机需要手动放开后台限制，定时播放和提醒才能准时响起。",
                color = BirdColors.inkSoft, fontSize = 13.sp)
            GuideCard(battery, "电池优化") {
                if (!openBrandIntent(context, brandKey)) toast(context, "未能自动打开，请按上面的步骤手动设置")
            }
            GuideCard(autoStart, "自启动") {
                if (!openAutoStartIntent(context, brandKey)) toast(context, "未能自动打开，请按上面的步骤手动设置")
            }
        }
    }
}

@Composable
private fun GuideCard(guide: BrandGuide, title: String, onOpen: () -> Unit) {
    SectionCard {
        SectionHeader(if (title == "自启动") Icons.Filled.RestartAlt else Icons.Filled.BatteryChargingFull,
            "$title（${guide.name}）")
        guide.steps.forEachIndexed { i, step ->
            Text("${i + 1}. $step", color = BirdColors.ink, fontSize = 14.sp)
        }
        PrimaryButton("去设置$title", onOpen, Modifier.fillMaxWidth())
    }
}
