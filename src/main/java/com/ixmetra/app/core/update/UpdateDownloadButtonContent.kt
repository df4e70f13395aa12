package com.ixmetra.app.core.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 「立即下载安装」按钮的内容：下载图标 + 粗体文字。 */
internal val updateDownloadButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.FileDownload,
        null,
        Modifier.size(20.dp),
        Color.White,
    )
    Spacer(Modifier.width(6.dp))
    Text(
        "立即下载安装",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
}
