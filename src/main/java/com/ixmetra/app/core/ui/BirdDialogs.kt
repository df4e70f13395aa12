package com.ixmetra.app.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.R
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Hatch date picker; onConfirm gets the picked day. Future dates are left to the caller to refuse. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HatchDateDialog(onConfirm: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    val state = rememberDatePickerState()
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    // The picker's millis are UTC midnight of the picked day.
                    state.selectedDateMillis?.let { onConfirm(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                },
                enabled = state.selectedDateMillis != null,
            ) { Text("确定", color = BirdColors.tealBtn, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = BirdColors.inkSoft) } },
    ) {
        DatePicker(state = state, title = { Text("选择出壳日期", Modifier.padding(start = 24.dp, top = 16.dp)) })
    }
}

private val HEALTH_STATUSES = listOf("状态好", "换羽期", "精神差", "生病")

/** Colour of a health status label: green when well, red when ill, orange otherwise. */
fun healthStatusColor(status: String): Color = when (status) {
    "状态好" -> BirdColors.healthOk
    "生病" -> BirdColors.healthBad
    else -> BirdColors.healthWarn
}

/** Pick one health status; picking also closes the dialog. */
@Composable
fun HealthStatusDialog(currentStatus: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消", color = BirdColors.inkSoft) } },
        title = { Text("健康状态", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                HEALTH_STATUSES.forEach { s ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .clickable { onSelect(s); onDismiss() }
                            .padding(horizontal = 8.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(s, Modifier.weight(1f), color = healthStatusColor(s), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        if (s == currentStatus) Icon(Icons.Filled.Check, "当前", Modifier.size(18.dp), tint = BirdColors.tealBtn)
                    }
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = BirdColors.surfaceContainer,
    )
}

/** Preset avatars: the stored path "preset:NAME" names the drawable. */
private val PRESET_AVATARS = linkedMapOf(
    "preset:aida_49" to R.drawable.aida_49,
    "preset:aida_21" to R.drawable.aida_21,
    "preset:aida_6" to R.drawable.aida_6,
    "preset:aida_7" to R.drawable.aida_7,
)

/** Drawable of a preset avatar path; null for a photo file path. */
fun presetResOf(path: String): Int? = PRESET_AVATARS[path]

/** Avatar choice: a preset (onSelect gets its path) or a photo from the gallery (onGallery). */
@Composable
fun AvatarDialog(currentPath: String?, onGallery: () -> Unit, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消", color = BirdColors.inkSoft) } },
        title = { Text("更换头像", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    PRESET_AVATARS.forEach { (path, res) ->
                        val current = path == currentPath
                        Image(
                            painterResource(res), "预设头像",
                            Modifier.size(56.dp).clip(CircleShape)
                                .border(if (current) 3.dp else 1.dp, if (current) BirdColors.tealBtn else BirdColors.outlineVariant, CircleShape)
                                .clickable { onSelect(path); onDismiss() },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Spacer(Modifier.size(16.dp))
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .clickable { onGallery(); onDismiss() }.padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.PhotoLibrary, null, Modifier.size(20.dp), tint = BirdColors.tealBtn)
                        Spacer(Modifier.width(8.dp))
                        Text("从相册选择", color = BirdColors.tealBtn, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = BirdColors.surfaceContainer,
    )
}
