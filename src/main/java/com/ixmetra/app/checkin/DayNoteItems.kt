/*
 * Supplies the rows of the day-note list as extension functions on LazyListScope. These functions
 * keep no state of their own: the screen passes MutableState holders in, and the rows either
 * display them or write to them. Examples are setting a picker flag, recording a photo path to
 * delete, or handing the pending camera file to launchCamera. What follows such a write, such as
 * showing the picker or actually deleting the photo, is not done here.
 */
package com.ixmetra.app.checkin

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.loadBirdPhoto
import java.io.File

// DayNoteScreen 的列表项：每个函数向 LazyColumn 加一项。

/** 日期 + 星期 + 天气 / 心情选择。 */
internal fun LazyListScope.dateAndMoodItem(
    date: String,
    showWeatherPicker: MutableState<Boolean>,
    weather: MutableState<String>,
    showMoodPicker: MutableState<Boolean>,
    mood: MutableState<String>,
) = item {
    Column {
        Text(dateFullCn(date), color = BirdColors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(weekdayOf(date), color = BirdColors.inkSoft, fontSize = 14.sp)
            // Tapping either chip only sets its show flag to true. Each chip's label and icon come
            // from the current weather or mood string.
            TagChip(weather.value, weatherIcon(weather.value), false) { showWeatherPicker.value = true }
            TagChip(mood.value, moodIcon(mood.value), false) { showMoodPicker.value = true }
        }
    }
}

/**
 * allBirds.value is read inside the item lambda, so the row recomposes when the caller replaces
 * the bird list.
 */
internal fun LazyListScope.birdChipsItem(
    context: Context,
    allBirds: MutableState<List<Bird>>,
    selectedBirdIds: MutableState<Set<Long>>,
) = item { DayNoteBirdItem(context, allBirds.value, selectedBirdIds) }

internal fun LazyListScope.noteInputItem(noteText: MutableState<String>, dirty: MutableState<Boolean>) =
    item { DayNoteInputField(noteText, dirty) }

/**
 * This row shares noteText with noteInputItem. Which of the two goes into the list is up to the
 * caller.
 */
internal fun LazyListScope.noteBodyItem(noteText: MutableState<String>) =
    item { with(DayNoteItemContent(noteText)) { invoke() } }

/** 图集：拍照 / 相册两个入口 + 当天照片；编辑态每张可删。 */
internal fun LazyListScope.photoStripItem(
    vm: DayNoteViewModel,
    ctx: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    state: DayNoteViewModel.UiState,
    isEditMode: MutableState<Boolean>,
    pendingPhotoFile: MutableState<File?>,
    pendingDeletePath: MutableState<String?>,
    pickGallery: () -> Unit,
) = item {
    // The two fixed entry slots come first, followed by the day's photos in the order of
    // state.photos, all in one horizontally scrolling row.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // launchCamera is given the view model, the launcher and the pending-file holder. The
        // Boolean result the launcher returns is not handled in this row.
        PhotoSlot(Icons.Filled.PhotoCamera, "拍照") { launchCamera(ctx, vm, launcher, pendingPhotoFile) }
        PhotoSlot(Icons.Filled.PhotoLibrary, "相册", pickGallery)
        state.photos.forEach { path ->
            Box(Modifier.size(96.dp).clip(RoundedCornerShape(12.dp))) {
                // When loadBirdPhoto returns null, the tile stays an empty rounded 96dp box, so
                // the photos after it do not shift.
                loadBirdPhoto(File(path))?.let {
                    Image(it, contentDescription = "日记照片", modifier = Modifier.size(96.dp), contentScale = ContentScale.Crop)
                }
                // The close badge exists only in edit mode. Tapping it only stores the path in
                // pendingDeletePath and removes nothing here.
                if (isEditMode.value) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "删除照片",
                        tint = Color.White,
                        modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp)
                            .clip(CircleShape).background(Color.Black.copy(alpha = 0.4f))
                            .clickable { pendingDeletePath.value = path }
                    )
                }
            }
        }
    }
}

internal fun LazyListScope.tagChipsItem(context: Context, selectedTags: MutableState<Set<String>>) =
    item { with(DayNoteTagsItem(context, selectedTags)) { invoke() } }

/**
 * Uses the same 96dp size and 12dp rounding as the photo tiles so the entry slots line up with the
 * pictures. clickable comes after clip and background, so the whole tile responds to a tap.
 */
@Composable
private fun PhotoSlot(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)).background(BirdColors.surfaceContainerLow).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(icon, contentDescription = null, tint = BirdColors.tealBtn, modifier = Modifier.size(28.dp))
        Spacer(Modifier.height(4.dp))
        Text(label, color = BirdColors.inkSoft, fontSize = 13.sp)
    }
}
