/*
 * Lets the user log bird care (feedings, water changes, cage cleaning), jump into sentence
 * training, and take a photo that is saved to today's diary. Care records live in the private
 * SharedPreferences file "quick_tools". Each card shows a Compose state loaded from that file, and
 * each record helper writes to the file and then calls a refresh lambda that updates the state so
 * the card redraws. Feed and water entries are stored with a date key and read back only when that
 * key equals today's ISO date, so they reset the next day without being deleted. For a photo,
 * launchCamera creates a file through the repository, remembers it in pendingCamera and passes a
 * FileProvider URI to the TakePicture launcher; the launcher's result callback then saves the
 * note.
 */
package com.ixmetra.app.tools

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.ixmetra.app.App
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.CardSurface
import com.ixmetra.app.core.ui.RoundIcon
import com.ixmetra.app.core.ui.RoundedButton
import com.ixmetra.app.core.ui.SettingsTopBar
import com.ixmetra.app.core.ui.SmallGhost
import com.ixmetra.app.core.ui.toast
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.LinkedHashSet
import kotlinx.coroutines.launch

@Composable
fun QuickToolsScreen(onBack: () -> Unit, onStartTraining: () -> Unit) {
    val context = LocalContext.current
    // Every helper below reads or writes this file, using the keys feed_times/feed_date,
    // water_time/water_date and clean_date.
    val prefs = context.getSharedPreferences("quick_tools", Context.MODE_PRIVATE)
    // This is the ISO form from LocalDate.toString(). It is compared by plain string equality with
    // the stored *_date values, and it is recomputed on every recomposition.
    val today = LocalDate.now().toString()

    // remember has no key, so the value is loaded once on first composition. After that it changes
    // only through the refresh lambdas or the 清零 action.
    val feedTimes = remember { mutableStateOf(loadFeeds(prefs, today)) }
    val waterTime = remember { mutableStateOf(loadWater(prefs, today)) }
    // Unlike feed and water, this value is not gated by today. It holds the last ISO date recorded
    // and persists across days.
    val cleanDate = remember { mutableStateOf(prefs.getString("clean_date", null)) }

    // 拍照存档
    val scope = rememberCoroutineScope()
    // The application class must be App; the cast throws otherwise.
    val container = (context.applicationContext as App).container
    val repo = container.wordRepository
    // TakePicture's callback reports only success, so the target file is kept here from launch
    // until the result arrives; saveable, as the activity may be recreated while the camera is
    // open.
    val pendingCamera = rememberSaveable { mutableStateOf<File?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val f = pendingCamera.value
        // Only a successful capture with a known target file saves a note. A cancelled or failed
        // capture lands in the else branch.
        if (ok && f != null) {
            val path = f.absolutePath
            // The path is read into a local before pendingCamera is cleared below, so the
            // coroutine never sees the reset value.
            scope.launch { savePhotoNote(repo, today, path) }
            // The toast is shown right away, while savePhotoNote is still running in the coroutine.
            toast(context, "照片已存档到今天日记")
        } else {
            toast(context, "取消拍照")
        }
        // Clearing in both branches means a stale file can never be attached to a later result.
        pendingCamera.value = null
    }

    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        SettingsTopBar("快捷工具", onBack)
        // weight(1f) makes the scrolling area take all the height left below the top bar.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 开始训练句子
            CardSurface(modifier = Modifier.fillMaxWidth(), onClick = onStartTraining) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RoundIcon(Icons.Filled.Mic, size = 24.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("开始训练句子", color = BirdColors.tealDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text("直接进句子训练（跟读/复述）→ 选等级开始", color = BirdColors.grayBlue, fontSize = 13.sp)
                    }
                    RoundedButton("开始", onClick = onStartTraining, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp))
                }
            }
            // 1. 喂食提醒
            CardSurface(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RoundIcon(Icons.Filled.Restaurant, size = 24.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("今日喂食", color = BirdColors.tealDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            // The count comes from a set, so two taps within the same minute count
                            // once. For example, recording at 08:15 twice still shows 已喂 1 次.
                            Text("已喂 ${feedTimes.value.size} 次", color = BirdColors.grayBlue, fontSize = 13.sp)
                        }
                        SmallGhost("记录一次", { recordFeed(prefs, today, context) { feedTimes.value = loadFeeds(prefs, today) } })
                    }
                    // The chip row and its clear action appear only when today has at least one
                    // feeding.
                    if (feedTimes.value.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            feedTimes.value.forEach { t ->
                                Text(
                                    t,
                                    modifier = Modifier
                                        .background(BirdColors.tiffanyLight, RoundedCornerShape(50))
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                    color = BirdColors.tealDeep,
                                    fontSize = 12.sp,
                                )
                            }
                            // This takes the remaining width, pushing the 清零 chip to the right end
                            // of the row.
                            Spacer(Modifier.weight(1f))
                            Text(
                                "清零",
                                modifier = Modifier
                                    .background(BirdColors.surfaceContainerLow, RoundedCornerShape(50))
                                    .clickable {
                                        // Only feed_times is removed and feed_date stays. The
                                        // reload then matches today's date, finds no set and
                                        // returns an empty list.
                                        prefs.edit().remove("feed_times").apply()
                                        feedTimes.value = loadFeeds(prefs, today)
                                    }
                                    .padding(horizontal = 10.dp, vertical = 5.dp),
                                color = BirdColors.grayBlue,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }

            // 2. 换水提醒
            CardSurface(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RoundIcon(Icons.Filled.WaterDrop, size = 24.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("今日换水", color = BirdColors.tealDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text(
                                if (waterTime.value != null) "已换（${waterTime.value}），水要每天换一次" else "今天还没换水",
                                color = if (waterTime.value != null) BirdColors.green else BirdColors.amber,
                                fontSize = 13.sp,
                            )
                        }
                        // The label switches once a time is stored. Recording again overwrites the
                        // stored HH:mm with the new time.
                        SmallGhost(
                            if (waterTime.value != null) "再记一次" else "记一下",
                            { recordWater(prefs, today, context) { waterTime.value = loadWater(prefs, today) } },
                        )
                    }
                }
            }

            // 3. 清洁提醒
            CardSurface(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RoundIcon(Icons.Filled.Brush, size = 24.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("清洁提醒", color = BirdColors.tealDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            Text(
                                if (cleanDate.value != null) "上次清洁：${fmtDate(cleanDate.value!!)}，建议每周大扫一次"
                                else "还没记录过，笼子建议每周大扫一次",
                                color = if (cleanDate.value != null) BirdColors.green else BirdColors.grayBlue,
                                fontSize = 13.sp,
                            )
                        }
                        SmallGhost(
                            if (cleanDate.value != null) "再记一次" else "记一下",
                            { recordClean(prefs, today, context) { cleanDate.value = today } },
                        )
                    }
                }
            }

            // 4. 拍照存档（拍照存进今日日记）
            CardSurface(
                modifier = Modifier.fillMaxWidth(),
                onClick = { launchCamera(repo, today, context, cameraLauncher, pendingCamera) },
            ) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    RoundIcon(Icons.Filled.PhotoCamera, size = 24.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("拍照存档", color = BirdColors.tealDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text("拍下鸟宝新照片，存进今天日记", color = BirdColors.inkSoft, fontSize = 13.sp)
                    }
                    // The button and the whole card both call launchCamera with the same
                    // arguments.
                    SmallGhost("拍照", { launchCamera(repo, today, context, cameraLauncher, pendingCamera) })
                }
            }

            Text(
                "喂食/换水/清洁记录只保存在本机；喂食换水第二天自动清零",
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
                color = BirdColors.grayBlue,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * A missing feed_date reads as "", which never equals today, so the result is empty. Sorting as
 * strings gives chronological order because HH:mm is zero-padded: "09:05" comes before "18:30".
 */
private fun loadFeeds(prefs: SharedPreferences, today: String): List<String> {
    if (prefs.getString("feed_date", "") != today) return emptyList()
    // The elvis operator covers getStringSet's nullable platform return.
    return (prefs.getStringSet("feed_times", emptySet()) ?: emptySet()).sorted()
}

private fun loadWater(prefs: SharedPreferences, today: String): String? {
    // It uses the same date gate as loadFeeds: a time recorded on an earlier day reads back as
    // null.
    if (prefs.getString("water_date", "") != today) return null
    return prefs.getString("water_time", null)
}

private fun recordFeed(prefs: SharedPreferences, today: String, context: Context, refresh: () -> Unit) {
    // The 24-hour, minute-precision stamp is also the set element, so equal minutes collapse into
    // one.
    val now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    // Times stored on an earlier day are not carried over
    val stored = if (prefs.getString("feed_date", "") == today) prefs.getStringSet("feed_times", emptySet()) else null
    // The stored set is copied before adding, because the set returned by SharedPreferences must
    // not be modified in place.
    val set = (stored?.toMutableSet() ?: LinkedHashSet()).apply { add(now) }
    // Times and date are written in one editor so they stay consistent. apply updates the
    // in-memory values immediately, so refresh() reads the new data.
    prefs.edit().putStringSet("feed_times", set).putString("feed_date", today).apply()
    refresh()
    toast(context, "已记录 $now 喂食")
}

/**
 * Only the latest water change is kept; each call replaces water_time and water_date.
 */
private fun recordWater(prefs: SharedPreferences, today: String, context: Context, refresh: () -> Unit) {
    val now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
    prefs.edit().putString("water_time", now).putString("water_date", today).apply()
    refresh()
    toast(context, "已记录换水")
}

private fun recordClean(prefs: SharedPreferences, today: String, context: Context, refresh: () -> Unit) {
    // This overwrites the previous clean date. No history is kept.
    prefs.edit().putString("clean_date", today).apply()
    refresh()
    toast(context, "已记录清洁")
}

/**
 * pendingCamera must be set before the launch, because the result callback reads the target file
 * from it.
 */
private fun launchCamera(
    repo: WordRepository,
    today: String,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCamera: MutableState<File?>,
) {
    // The target file comes from the repository, keyed by today's ISO date.
    val file = repo.newNotePhotoFile(today)
    pendingCamera.value = file
    // The authority must match a FileProvider declared as packageName + ".fileprovider".
    // getUriForFile throws if the file is not under one of that provider's configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    try {
        cameraLauncher.launch(uri)
    } catch (_: ActivityNotFoundException) {
        pendingCamera.value = null
        toast(context, "此设备没有相机")
    }
}

/**
 * Turns a stored ISO date into month and day, so a date with month 3 and day 5 becomes "3月5日". Any
 * string that does not parse is returned unchanged.
 */
private fun fmtDate(iso: String): String = runCatching {
    val d = LocalDate.parse(iso)
    "${d.monthValue}月${d.dayOfMonth}日"
}.getOrDefault(iso)
