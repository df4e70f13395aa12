/*
 * Shows one dated day note as a Compose screen that switches between read-only and edit mode,
 * saves the note, shares it and manages its photos. DayNoteScreen builds a DayNoteViewModel bound
 * to the date and collects its ui state. It copies the loaded note into local mutable fields
 * (text, mood, weather, bird, tags) until the user starts editing, and the list items and bottom
 * bar work on those fields. Saving turns them back into vm.saveFull arguments. Camera and gallery
 * photos both end in vm.onPhotoTaken, and photo deletion waits for a confirmation dialog. The
 * helpers at the bottom map mood and weather labels to icons and tints, format ISO dates in
 * Chinese and pull hashtags out of text.
 */
package com.ixmetra.app.checkin

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Mood
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.SentimentDissatisfied
import androidx.compose.material.icons.filled.SentimentSatisfied
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.rememberGalleryPicker
import com.ixmetra.app.core.ui.toast
import java.io.File
import java.time.LocalDate
import org.json.JSONArray

/**
 * 日记编辑页：只读/编辑态切换；编辑态底部为「保存日记」「保存并分享」两按钮，只读态为「编辑」「分享」。
 *
 * 图集由 [photoStripItem] 渲染。
 */
@Composable
fun DayNoteScreen(date: String, onBack: () -> Unit, startInEdit: Boolean = false) {
    // The cast to App throws ClassCastException if the application class is anything else, so this
    // screen depends on App being the manifest's application.
    val ctx = LocalContext.current
    val container = (ctx.applicationContext as App).container
    // viewModel() keeps one instance per owner, so this factory runs only when no DayNoteViewModel
    // exists yet and the date is captured at that moment.
    val vm: DayNoteViewModel = viewModel(
        factory = object : androidx.lifecycle.ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and always builds a
            // DayNoteViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
                DayNoteViewModel(container.wordRepository, date) as T
        }
    )
    // Each emission of vm.ui recomposes the screen, and the effect keyed on state.note below
    // re-syncs the local fields.
    val state by vm.ui.collectAsState()

    // These are plain remember values, so unlike pendingPhotoFile they do not survive activity
    // recreation and are rebuilt from state.note.
    val noteText = remember { mutableStateOf("") }
    // Once dirty is true, the state.note effect stops overwriting the local fields. Both save and
    // the read-only 编辑 button set it.
    val dirty = remember { mutableStateOf(false) }
    // This is only the first value; the state.note effect overwrites it on every sync.
    val isEditMode = remember { mutableStateOf(startInEdit) }
    // The defaults match the first options in the weather and mood dialogs.
    val weather = remember { mutableStateOf("晴") }
    val mood = remember { mutableStateOf("心情极佳") }
    val selectedBirdIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val selectedTags = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showMoodPicker = remember { mutableStateOf(false) }
    val showWeatherPicker = remember { mutableStateOf(false) }
    // A non-null path opens the delete confirmation dialog, and clearing it closes the dialog.
    val pendingDeletePath = remember { mutableStateOf<String?>(null) }
    val allBirds = remember { mutableStateOf<List<Bird>>(emptyList()) }

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    LaunchedEffect(Unit) {
        // Any failure leaves an empty list, so the bird chips show nothing rather than crashing
        // the screen.
        allBirds.value = runCatching { container.wordRepository.allBirds() }.getOrElse { emptyList() }
    }

    // This reruns whenever state.note changes, including the update that follows a save.
    LaunchedEffect(state.note) {
        // Without this guard, a note emitted after the user began editing would wipe the unsaved
        // input.
        if (dirty.value) return@LaunchedEffect
        val n = state.note
        noteText.value = n?.noteText.orEmpty()
        // Blank or missing values fall back to the same defaults as the initial state.
        mood.value = n?.mood.orEmpty().ifBlank { "心情极佳" }
        weather.value = n?.weather.orEmpty().ifBlank { "晴" }
        // The stored note holds one birdId, so the set has zero or one element, and save writes
        // back only firstOrNull.
        selectedBirdIds.value = n?.birdId?.let { setOf(it) } ?: emptySet()
        // The location and the JSON tag array merge into one set. For example, location 客厅阳台 with
        // tags ["喂食",""] gives {客厅阳台, 喂食}. Blank entries are dropped, and malformed JSON gives no
        // tags but keeps the location.
        selectedTags.value = (n?.location.orEmpty().ifBlank { null }?.let { setOf(it) } ?: emptySet()) +
            n?.tags?.let { raw ->
                runCatching {
                    // optString never throws on non-string elements, so only a bad array string
                    // reaches getOrElse.
                    val arr = JSONArray(raw)
                    (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }.toSet()
                }.getOrElse { emptySet() }
            }.orEmpty()
        // With no saved note yet, the screen opens for writing even when startInEdit is false.
        isEditMode.value = startInEdit || n == null
    }

    // rememberSaveable keeps the target File (java.io.File is Serializable) if the activity is
    // recreated while the camera app is in front.
    val pendingPhotoFile = rememberSaveable { mutableStateOf<File?>(null) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val file = pendingPhotoFile.value
        // A cancelled capture and a lost pending file both end in the same cancel toast.
        if (success && file != null) vm.onPhotoTaken(file.absolutePath)
        else toast(ctx, "取消拍照")
        // The slot is cleared in every case so a later result cannot reuse a stale file.
        pendingPhotoFile.value = null
    }

    // 相册选图：选中后与拍照走同一入口
    val pickGallery = rememberGalleryPicker(vm.newPhotoFile()) { path -> vm.onPhotoTaken(path) }
    // 保存 + 分享（与仅保存共用同一套规整逻辑）
    fun save(selectedTags: Set<String>): Boolean {
        // Whitespace-only input counts as empty, and the trimmed text is what gets stored.
        val t = noteText.value.trim()
        if (t.isEmpty()) { toast(ctx, "写点什么再保存吧"); return false }
        // The tag 客厅阳台 is moved out into the location field and the other tags stay tags. So
        // {客厅阳台, 喂食} saves location 客厅阳台 and tags [喂食], the reverse of the split at load.
        val loc = if (selectedTags.contains("客厅阳台")) "客厅阳台" else ""
        // This returns before the repository write is known to finish; the toast and mode switch
        // below do not wait for it.
        vm.saveFull(
            text = t,
            mood = mood.value,
            location = loc,
            tags = (selectedTags - "客厅阳台").toList(),
            birdId = selectedBirdIds.value.firstOrNull(),
            weather = weather.value,
        )
        // Marking dirty stops the state.note emission this save triggers from resetting the
        // fields. That reset would also recompute isEditMode as startInEdit || n == null.
        dirty.value = true
        // The screen drops to read-only right away, showing the just-saved text.
        isEditMode.value = false
        toast(ctx, "日记存好了")
        return true
    }
    fun saveAndShare(selectedTags: Set<String>) {
        // Nothing is shared when save refused the note.
        if (!save(selectedTags)) return
        // The text is re-read and trimmed exactly as save stored it, so the shared text matches
        // the saved note.
        val text = noteText.value.trim()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The shared text is a fixed header, a blank line, then the note.
            putExtra(Intent.EXTRA_TEXT, "【八哥学舌·养鸟日记】\n\n$text")
        }
        // The chooser asks every time instead of reusing a default share target.
        ctx.startActivity(Intent.createChooser(intent, "分享日记"))
    }
    // Weight 1f gives the list all the height left above the bottom button bar.
    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The picker flags passed in here drive the weather and mood dialogs drawn after this
            // Column.
            dateAndMoodItem(date, showWeatherPicker, weather, showMoodPicker, mood)
            // Edit mode shows the bird chips and the text field, and read-only mode shows the note
            // text alone.
            if (isEditMode.value) {
                birdChipsItem(ctx, allBirds, selectedBirdIds)
                noteInputItem(noteText, dirty)
            } else {
                noteBodyItem(noteText)
            }
            // The photo strip shows in both modes and gets the launcher, pending file and delete
            // slot it needs to add or remove photos.
            photoStripItem(vm, ctx, launcher, state, isEditMode, pendingPhotoFile, pendingDeletePath, pickGallery)
            // Tag chips only show in edit mode, and read-only mode shows no tags at all.
            if (isEditMode.value) tagChipsItem(ctx, selectedTags)
        }


        // 底部按钮栏：编辑态为保存/保存并分享，只读态为编辑/分享
        Row(
            Modifier.fillMaxWidth().background(BirdColors.cardBg).padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Edit mode shows the two save buttons.
            if (isEditMode.value) {
                // Like the button beside it, this is disabled until state.loaded, so nothing is
                // saved before the stored note arrives. The Boolean from save is ignored here.
                Button(
                    onClick = {
                        save(selectedTags.value)
                    },
                    modifier = Modifier.weight(1f).height(56.dp),
                    enabled = state.loaded,
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BirdColors.surfaceContainerHigh,
                        contentColor = BirdColors.tealInk
                    )
                ) { Text("保存日记", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

                // Weight 2f against 1f makes this button twice the width of 保存日记.
                Button(
                    onClick = {
                        saveAndShare(selectedTags.value)
                    },
                    modifier = Modifier.weight(2f).height(56.dp),
                    enabled = state.loaded,
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BirdColors.tealBtn,
                        contentColor = Color.White
                    )
                ) {
                    // The label stays fixed while the button is disabled.
                    Text("保存并分享", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                // 只读模式双按钮：编辑 (->当前页可编辑)、分享 (->调出分享)
                Text(
                    text = "编辑",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = BirdColors.tealBtn,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable {
                        // Setting dirty before editing keeps later note emissions from replacing
                        // the text being edited or flipping the mode back.
                        dirty.value = true
                        isEditMode.value = true
                    }.padding(horizontal = 20.dp, vertical = 14.dp)
                )
                // This adds to the Row's 12dp spacing, so the two labels sit 12 + 8 + 12 = 32dp
                // apart.
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "分享",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = BirdColors.tealBtn,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable {
                        // Read-only sharing uses noteText as it stands, without the trim that
                        // saveAndShare applies.
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "【八哥学舌·养鸟日记】\n\n${noteText.value}")
                        }
                        ctx.startActivity(Intent.createChooser(intent, "分享日记"))
                    }.padding(horizontal = 20.dp, vertical = 14.dp)
                )
            }
        }

    }

    // 天气选择弹窗
    if (showWeatherPicker.value) {
        // The dialog has no confirm button: tapping a row picks and closes it, and tapping outside
        // closes it without a change.
        AlertDialog(
            onDismissRequest = { showWeatherPicker.value = false },
            confirmButton = {},
            title = { Text("选今日天气", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // These labels are the exact strings weatherIcon and weatherTint match.
                    for (weatherName in listOf("晴", "多云", "小雨")) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable {
                                weather.value = weatherName
                                showWeatherPicker.value = false
                            }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon is decorative (null description) because the label next to
                            // it names the weather.
                            Icon(weatherIcon(weatherName), contentDescription = null, tint = weatherTint(weatherName), modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(10.dp))
                            Text(weatherName, fontSize = 16.sp, color = BirdColors.ink)
                        }
                    }
                }
            },
            shape = RoundedCornerShape(16.dp)
        )
    }

    // 心情选择弹窗
    if (showMoodPicker.value) {
        // This works the same as the weather dialog, but writes mood.
        AlertDialog(
            onDismissRequest = { showMoodPicker.value = false },
            confirmButton = {},
            title = { Text("选今日心情", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // These labels are the exact strings moodIcon and moodTint match.
                    for (m in listOf("心情极佳", "有点小脾气", "胃口大开")) {
                        Row(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable {
                                mood.value = m
                                showMoodPicker.value = false
                            }.padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(moodIcon(m), contentDescription = null, tint = moodTint(m), modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(10.dp))
                            Text(m, fontSize = 16.sp, color = BirdColors.ink)
                        }
                    }
                }
            },
            shape = RoundedCornerShape(16.dp)
        )
    }

    // 照片删除确认弹窗
    pendingDeletePath.value?.let { path ->
        AlertDialog(
            onDismissRequest = { pendingDeletePath.value = null },
            confirmButton = {
                TextButton(onClick = { vm.deletePhoto(ctx, path); pendingDeletePath.value = null }) {
                    Text("删除", color = Color(0xFFC84A3A))
                }
            },
            dismissButton = { TextButton(onClick = { pendingDeletePath.value = null }) { Text("取消") } },
            title = { Text("删除这张图？", fontWeight = FontWeight.Bold) },
            text = { Text("删除后无法恢复。") },
            shape = RoundedCornerShape(16.dp),
        )
    }
}

/** 拍照：照片先落到新文件，结果回来时由 launcher 的回调交给 ViewModel。 */
internal fun launchCamera(
    ctx: Context,
    vm: DayNoteViewModel,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingPhotoFile: MutableState<File?>,
) {
        // The file is created and remembered before launch so the launcher callback can find the
        // path when the result comes back.
        val file = vm.newPhotoFile()
        pendingPhotoFile.value = file
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        val authority = "${ctx.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(ctx, authority, file)
        try {
            // TakePicture writes the image into the URI, and its Boolean result reaches the
            // callback that reads pendingPhotoFile.
            launcher.launch(uri)
        } catch (e: ActivityNotFoundException) {
            // Clearing the slot means the file created above is never handed to the ViewModel.
            pendingPhotoFile.value = null
            toast(ctx, "此设备没有相机")
        }
}

/** 可选中的标签 pill，选中时高亮。 */
@Composable
internal fun TagChip(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    // The fully rounded (50%) shape makes the pill; the selected background is the primary
    // container at 35% alpha.
    Row(
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (selected) BirdColors.primaryContainer.copy(alpha = 0.35f) else BirdColors.surfaceContainerLow)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon tint, text weight and text color all change together with selected.
        Icon(icon, contentDescription = null, tint = if (selected) BirdColors.tealBtn else BirdColors.inkSoft, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(
            label,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = if (selected) BirdColors.tealInk else BirdColors.inkSoft
        )
    }
}

// ── helpers ─────────────────────────────────────────────────────────
internal fun moodIcon(mood: String): androidx.compose.ui.graphics.vector.ImageVector = when (mood) {
    "心情极佳" -> Icons.Filled.SentimentSatisfied
    "有点小脾气" -> Icons.Filled.SentimentDissatisfied
    "胃口大开" -> Icons.Filled.Restaurant
    else -> Icons.Filled.Mood
}

/**
 * Unknown moods fall back to amber, the same tint as 心情极佳.
 */
internal fun moodTint(mood: String): androidx.compose.ui.graphics.Color = when (mood) {
    "心情极佳" -> BirdColors.amber
    "有点小脾气" -> BirdColors.grayBlue
    "胃口大开" -> BirdColors.tertiary
    else -> BirdColors.amber
}

/**
 * Unknown weather falls back to the sun icon, matching the default 晴.
 */
internal fun weatherIcon(weather: String): androidx.compose.ui.graphics.vector.ImageVector = when (weather) {
    "晴" -> Icons.Filled.WbSunny
    "多云" -> Icons.Filled.Cloud
    "小雨" -> Icons.Filled.WaterDrop
    else -> Icons.Filled.WbSunny
}

/**
 * Unknown weather gets amber, the same tint as 晴.
 */
internal fun weatherTint(weather: String): androidx.compose.ui.graphics.Color = when (weather) {
    "晴" -> BirdColors.amber
    "多云" -> BirdColors.grayBlue
    "小雨" -> BirdColors.blue
    else -> BirdColors.amber
}

/**
 * LocalDate.parse expects ISO yyyy-MM-dd. Month and day print without leading zeros (month 3
 * prints as 3月), and unparseable input comes back unchanged.
 */
internal fun dateFullCn(date: String): String = runCatching {
    val d = LocalDate.parse(date)
    "${d.year}年${d.monthValue}月${d.dayOfMonth}日"
}.getOrDefault(date)

internal fun weekdayOf(date: String): String = runCatching {
    // dayOfWeek.value runs 1 (Monday) to 7 (Sunday), so minus 1 indexes the seven-character string
    // and Sunday maps to 日. Unparseable input gives an empty string.
    val wd = "一二三四五六日"[LocalDate.parse(date).dayOfWeek.value - 1]
    "星期$wd"
}.getOrDefault("")

/**
 * A tag is # followed by characters other than #, whitespace and the listed punctuation, and only
 * the first three are kept. "今天#喂食，#洗澡 #散步#晒太阳" gives #喂食, #洗澡, #散步, and #晒太阳 is dropped.
 */
internal fun noteTags(text: String): List<String> =
    Regex("#[^#\\s，。,.；;]+").findAll(text).map { it.value }.take(3).toList()
