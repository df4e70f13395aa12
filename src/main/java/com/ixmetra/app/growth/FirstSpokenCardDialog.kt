/*
 * Shows a dialog that renders a memorial card for a first spoken sentence and lets the user save
 * it. When the dialog first composes, a one-time effect reads the main bird and all notes from the
 * repository, works out the day count, date text and a photo, and renders a bitmap into state.
 * That single nullable bitmap drives the whole dialog: a spinner and a disabled "generating"
 * button while it is null, then the card image and an enabled save button. Saving passes the
 * bitmap and an activity-result launcher to savePoster.
 */
package com.ixmetra.app.growth

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixmetra.app.App
import com.ixmetra.app.core.domain.PosterConfig
import com.ixmetra.app.core.domain.renderSpokenCard
import com.ixmetra.app.core.ui.BirdColors
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray

/**
 * 首句纪念卡弹窗：渲染纪念卡，生成后可保存到相册。
 */
@Composable
fun FirstSpokenCardDialog(
    sentence: String,
    spokenAt: String,          // "yyyy-MM-dd"
    onDismiss: () -> Unit
) {
    val ctx = LocalContext.current
    val container = (ctx.applicationContext as App).container
    // The result callback is empty, so whatever savePoster launches through it returns nothing to
    // this dialog.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    var bmp by remember { mutableStateOf<Bitmap?>(null) }

    // Keyed on Unit, the effect runs once per entry into composition, so later changes to sentence
    // or spokenAt do not re-render the card.
    LaunchedEffect(Unit) {
        val repo = container.wordRepository
        val bird = repo.mainBird()
        // An unparseable spokenAt falls back to today's date.
        val date = runCatching { LocalDate.parse(spokenAt) }.getOrDefault(LocalDate.now())
        // The count is inclusive: a bird created two days before the spoken date gives 2 + 1 = 3.
        // A parse failure or a spoken date before creation is raised to 1, and no main bird gives
        // 0.
        val days = bird?.createdAt?.let {
            runCatching {
                ChronoUnit.DAYS.between(LocalDate.parse(it), date) + 1
            }.getOrDefault(0L).toInt().coerceAtLeast(1)
        } ?: 0
        // 所有笔记中第一张仍存在的照片路径
        val photo = repo.allNotes()
            .asSequence()
            .flatMap { n ->
                val json = n.photoPaths
                // The photoPaths JSON array takes precedence. If it is malformed or absent, the
                // single photoPath is used. The lazy sequence stops at the first non-blank path
                // whose file exists.
                val a = if (json != null) runCatching { JSONArray(json) }.getOrNull() else null
                if (a != null) {
                    (0 until a.length()).map { a.optString(it) }
                } else {
                    listOfNotNull(n.photoPath)
                }
            }
            .firstOrNull { it.isNotBlank() && File(it).exists() }
        // The month and day are not zero-padded.
        val dateStr = "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
        // This fallback name is used when there is no main bird.
        val name = bird?.name ?: "小绿"
        val qrUrl = PosterConfig.qrUrl(ctx)
        // Assigning the state triggers recomposition, which swaps the spinner for the image and
        // enables saving.
        bmp = renderSpokenCard(
            birdName = name,
            sentence = sentence,
            dayN = days,
            spokenDate = dateStr,
            photoPath = photo,
            qrUrl = qrUrl,
        )
    }

    // The click handler still returns early on a null bitmap, even though the button is disabled
    // until the bitmap exists.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val b = bmp ?: return@TextButton
                    savePoster(ctx, b, launcher)
                },
                enabled = bmp != null
            ) {
                Text(
                    if (bmp == null) "生成中..." else "保存到相册",
                    color = if (bmp == null) BirdColors.inkSoft else BirdColors.tealBtn,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = {
            Text("🟢 他说话了", color = BirdColors.onCream, fontWeight = FontWeight.ExtraBold)
        },
        text = {
            if (bmp == null) {
                // The fixed height keeps the dialog from collapsing while the card renders.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(220.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = BirdColors.tealBtn)
                }
            } else {
                // This branch is reached only when bmp was non-null in the check above.
                Image(
                    bitmap = bmp!!.asImageBitmap(),
                    contentDescription = "首句纪念卡",
                    modifier = Modifier.fillMaxWidth(),
                    contentScale = ContentScale.Fit
                )
            }
        }
    )
}
