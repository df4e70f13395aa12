/*
 * Renders the detail screen for one bird profile with Jetpack Compose. A SettingsViewModel built
 * from the App container selects the bird by id and exposes it as state. The screen reads that
 * state to show the avatar, an editable name, the species, learning stats, hatch date and health
 * status. Changes go back to the view model: the name only on Save, and the avatar, health status,
 * hatch date and deletion through dialogs. Learning stats are counted once from the repository's
 * word plays, and with no bird the screen shows only a prompt to create one.
 */
package com.ixmetra.app.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.R
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.AvatarDialog
import com.ixmetra.app.core.ui.HatchDateDialog
import com.ixmetra.app.core.ui.HealthStatusDialog
import com.ixmetra.app.core.ui.CardSurface
import com.ixmetra.app.core.ui.PrimaryButton
import com.ixmetra.app.core.ui.SettingsTopBar
import com.ixmetra.app.core.ui.healthStatusColor
import com.ixmetra.app.core.ui.loadBirdPhoto
import com.ixmetra.app.core.ui.presetResOf
import kotlinx.coroutines.launch
import java.io.File

// 品种 → 英文名
private val SPECIES_EN = mapOf(
  "八哥" to "Myna",
  "鹩哥" to "Hill Myna",
  "虎皮" to "Budgie",
  "虎皮鹦鹉" to "Budgie",
  "玄凤" to "Cockatiel",
  "玄凤鹦鹉" to "Cockatiel",
  "和尚鹦鹉" to "Quaker",
  "其他小可爱" to "Other",
  "其他品种" to "Other",
  "其他" to "Other",
)

// 鸟宝档案：头像（可换）、原地可编辑名字、品种及英文名、
// 两张统计卡（学习天数/学会词汇）、出壳日期、健康状态、删除鸟宝档案（二次确认）。
@Composable
fun BirdDetailScreen(
  birdId: Long? = null,
  onBack: () -> Unit,
  onOpenGrowth: () -> Unit,
  onOpenCreate: () -> Unit,
) {
  val context = LocalContext.current
  // The cast requires the application object to be App, since the container holding the repository
  // and settings lives there.
  val container = (context.applicationContext as App).container
  // A custom factory is needed because SettingsViewModel takes constructor arguments. viewModel()
  // calls it only when no instance exists yet for this owner, so the same view model survives
  // recomposition.
  val vm: SettingsViewModel = viewModel(
    factory = object : ViewModelProvider.Factory {
      // The cast is unchecked because the factory ignores modelClass and always builds a
      // SettingsViewModel.
      @Suppress("UNCHECKED_CAST")
      override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SettingsViewModel(container.wordRepository, container.settings, context.applicationContext) as T
    },
  )
  // Each new state emitted by the view model recomposes the screen, so the bird shown always comes
  // from ui.bird.
  val ui by vm.ui.collectAsState()
  val scope = rememberCoroutineScope()

  // This is keyed on birdId, so passing a different id selects again; the same id does not re-run
  // it on recomposition.
  LaunchedEffect(birdId) { vm.selectBird(birdId) }

  // 统计：学习天数 = 学习过单词的不同日期数；词汇量 = 不同 wordId 数。
  var learnedDays by remember { mutableStateOf(0) }
  var wordCount by remember { mutableStateOf(0) }
  // Each dialog below is composed only while its flag is true, and each flag is cleared by that
  // dialog's dismiss path.
  var showAvatarDialog by remember { mutableStateOf(false) }
  var showDeleteConfirm by remember { mutableStateOf(false) }
  var showHealthDialog by remember { mutableStateOf(false) }
  var showHatchDialog by remember { mutableStateOf(false) }

  // 选择头像：从相册选图后更新鸟宝头像
  val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
    if (uri != null) {
      // The bird id is read when the picker returns, not when it was launched. If no bird is shown
      // by then, the picked image is dropped.
      val shownBirdId = ui.bird?.id ?: return@rememberLauncherForActivityResult
      scope.launch {
        // Any failure here is caught and ends the coroutine before updateAvatar, leaving the
        // avatar unchanged. This covers a null stream, which fails the !! assertion, and any I/O
        // error.
        val destFile = runCatching {
          // The picked content is streamed into the bird's avatar file, replacing earlier
          // contents. Both streams are closed by use even if the copy throws.
          container.wordRepository.avatarFile(shownBirdId).also { f ->
            context.contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
          }
        }.getOrNull() ?: return@launch
        // Only the local copy's absolute path is stored, and only after the copy has finished.
        vm.updateAvatar(destFile.absolutePath)
      }
    }
  }

  // Keyed on Unit, so this runs once per entry into composition and does not recount when the
  // selected bird changes. For example, plays on dates A, A, B with word ids 1, 2, 1 give 2 days
  // and 2 words. If the query fails, both counts become 0.
  LaunchedEffect(Unit) {
    val plays = runCatching { container.wordRepository.allWordPlays() }.getOrDefault(emptyList())
    learnedDays = plays.map { it.date }.distinct().size
    wordCount = plays.map { it.wordId }.distinct().size
  }

  // One snapshot of the bird is used for the whole pass, including the dialogs after the Column,
  // which therefore access it null-safely.
  val bird = ui.bird
  Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
    SettingsTopBar("设置", onBack)

    if (bird == null) {
      // 无档案：提示去建档
      Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.mascot_bird), null, Modifier.size(96.dp), contentScale = ContentScale.Crop)
        Spacer(Modifier.height(12.dp))
        Text("还没有鸟宝档案，点这里创建", color = BirdColors.inkSoft, fontSize = 15.sp)
        Spacer(Modifier.height(16.dp))
        PrimaryButton("去建档", onOpenCreate, Modifier.fillMaxWidth())
      }
      // This leaves only the Column's content lambda; the dialog blocks after the Column are still
      // evaluated on this pass.
      return@Column
    }

    // 名字从档案取，可原地编辑
    var birdName by remember { mutableStateOf("") }
    // This is keyed on bird.id, so switching birds reloads the edit buffer. A saved rename of the
    // same bird does not overwrite what the user is typing.
    LaunchedEffect(bird.id) { birdName = bird.name }
    // The lazy list holds four fixed items: header, stats, info card and the action buttons.
    LazyColumn(
      Modifier.fillMaxSize(),
      contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 24.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      item {
        // The header receives the local name buffer, not bird.name, so edits show at once but
        // persist only through Save.
        DetailHeader(
          photoPath = bird.hatchPhotoPath,
          name = birdName,
          onNameChange = { birdName = it },
          species = bird.species,
          onAvatarClick = { showAvatarDialog = true },
        )
      }
      item {
        StatsRow(learnedDays = learnedDays, wordCount = wordCount)
      }
      item {
        InfoCard(
          hatchDate = bird.hatchDate,
          healthStatus = bird.healthStatus.ifBlank { "状态好" },
          onHatchClick = { showHatchDialog = true },
          onHealthClick = { showHealthDialog = true },
        )
      }
      item {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
          // 两个大按钮并排：删除 | 保存名字
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // This only opens the confirmation; the deletion itself happens in
            // DeleteConfirmDialog's confirm button.
            Button(
              onClick = { showDeleteConfirm = true },
              modifier = Modifier.weight(1f).heightIn(min = 48.dp),
              shape = RoundedCornerShape(14.dp),
              colors = ButtonDefaults.buttonColors(
                containerColor = BirdColors.redDark,
                contentColor = BirdColors.surfaceContainer,
              ),
            ) { Text("删除", fontWeight = FontWeight.Bold, fontSize = 15.sp) }
            // This is the only place the typed name is persisted. Leaving the screen without
            // pressing it discards the edit.
            Button(
              onClick = {
                vm.rename(birdName)
              },
              modifier = Modifier.weight(1f).heightIn(min = 48.dp),
              shape = RoundedCornerShape(14.dp),
              colors = ButtonDefaults.buttonColors(
                containerColor = BirdColors.tealBtn,
                contentColor = BirdColors.surfaceContainer,
              ),
            ) { Text("保存", fontWeight = FontWeight.Bold, fontSize = 15.sp) }
          }
        }
      }
    }
  }

  if (showAvatarDialog) {
    // The gallery option starts the image-only picker handled by avatarLauncher. onSelect passes
    // whatever AvatarDialog reports straight to updateAvatar without copying any file.
    AvatarDialog(
      currentPath = bird?.hatchPhotoPath,
      onGallery = { avatarLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
      onSelect = { vm.updateAvatar(it) },
      onDismiss = { showAvatarDialog = false },
    )
  }
  if (showDeleteConfirm) {
    // After onConfirm runs deleteBird, the dialog itself calls onDismiss, which clears
    // showDeleteConfirm.
    DeleteConfirmDialog(
      onConfirm = {
        vm.deleteBird()
      },
      onDismiss = { showDeleteConfirm = false },
    )
  }
  if (showHealthDialog) {
    // Selecting a status does not clear the flag here; the dialog closes only when
    // HealthStatusDialog calls onDismiss.
    HealthStatusDialog(
      currentStatus = bird?.healthStatus?.ifBlank { "状态好" } ?: "状态好",
      onSelect = { vm.setHealthStatus(it) },
      onDismiss = { showHealthDialog = false },
    )
  }
  if (showHatchDialog) {
    // Confirming both saves the date and closes the dialog. The dialog is not given the bird's
    // current hatch date.
    HatchDateDialog(
      onConfirm = { vm.setHatchDate(it); showHatchDialog = false },
      onDismiss = { showHatchDialog = false },
    )
  }
}

@Composable
private fun DeleteConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
  // A tap outside, Back, and Cancel all route to onDismiss only, so none of them deletes anything.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      Column(Modifier.fillMaxWidth()) {
        // 确认：先执行删除，再关闭弹窗
        Button(
          onClick = { onConfirm(); onDismiss() },
          modifier = Modifier.fillMaxWidth().height(48.dp),
          shape = RoundedCornerShape(12.dp),
          colors = ButtonDefaults.buttonColors(containerColor = BirdColors.redDark),
        ) { Text("确认删除", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
          onClick = onDismiss,
          modifier = Modifier.fillMaxWidth().height(48.dp),
          shape = RoundedCornerShape(12.dp),
          colors = ButtonDefaults.outlinedButtonColors(contentColor = BirdColors.inkSoft),
          border = BorderStroke(1.5.dp, BirdColors.outlineVariant),
        ) { Text("取消") }
      }
    },
    title = { Text("删除鸟宝档案", fontWeight = FontWeight.Bold) },
    text = { Text("确定要删除鸟宝档案吗？", color = BirdColors.inkSoft) },
    shape = RoundedCornerShape(16.dp),
    containerColor = BirdColors.surfaceContainer,
  )
}

@Composable
private fun DetailHeader(
  photoPath: String?,
  name: String,
  onNameChange: (String) -> Unit,
  species: String,
  onAvatarClick: () -> Unit,
) {
  Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
    Box(Modifier.size(128.dp)) {
      Box(
        Modifier.size(128.dp).clip(CircleShape).background(BirdColors.surfaceContainer),
        contentAlignment = Alignment.Center,
      ) {
        // 预设头像走资源，否则按文件路径加载照片
        val presetRes = photoPath?.let { presetResOf(it) }
        // A file is decoded only when the path is not a preset. A null path gives no preset and no
        // bitmap, so the default drawable is shown. A failed decode falls back the same way.
        val bitmap: ImageBitmap? = if (presetRes == null && photoPath != null) loadBirdPhoto(File(photoPath)) else null
        if (bitmap != null) {
          Image(bitmap, "鸟宝头像", Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
          Image(
            painterResource(presetRes ?: R.drawable.aida_49),
            "鸟宝头像",
            Modifier.fillMaxSize().clip(CircleShape),
            contentScale = ContentScale.Crop,
          )
        }
      }
      // The edit badge overlays the avatar's bottom-end corner, and only the badge is clickable,
      // not the avatar itself.
      Box(
        Modifier.size(40.dp).align(Alignment.BottomEnd).clip(CircleShape).background(BirdColors.tealBtn)
          .clickable { onAvatarClick() },
        contentAlignment = Alignment.Center,
      ) {
        Icon(Icons.Filled.Edit, "换头像", Modifier.size(20.dp), tint = Color.White)
      }
    }
    Spacer(Modifier.height(16.dp))
    Row(
      Modifier.fillMaxWidth(0.8f).clip(RoundedCornerShape(12.dp)).background(BirdColors.cardBg)
        .padding(horizontal = 16.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The field keeps no state of its own. It shows name and reports each change to
      // onNameChange, so the caller's buffer must be updated or typing will not appear.
      BasicTextField(
        value = name,
        onValueChange = onNameChange,
        modifier = Modifier.weight(1f),
        textStyle = TextStyle(
          color = BirdColors.tealBtn,
          fontSize = 24.sp,
          fontWeight = FontWeight.SemiBold,
          textAlign = TextAlign.Center,
        ),
        singleLine = true,
      )
      Spacer(Modifier.width(4.dp))
      Icon(Icons.Filled.Edit, null, Modifier.size(18.dp), tint = BirdColors.outline)
    }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Icon(Icons.Filled.Info, null, Modifier.size(16.dp), tint = BirdColors.outline)
      Spacer(Modifier.width(4.dp))
      // Species without an English entry repeat their own name in the brackets. For example, a
      // mapped species shows as its name followed by the English label in brackets, while an
      // unmapped "X" shows as "X (X)".
      Text("$species (${SPECIES_EN[species] ?: species})", color = BirdColors.inkSoft, fontSize = 16.sp)
    }
  }
}

@Composable
private fun StatsRow(learnedDays: Int, wordCount: Int) {
  // Both cells get weight 1f, so they split the row width equally after the 16dp gap.
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
    StatCell(
      learnedDays.toString(),
      "学习天数",
      BirdColors.tealBtn.copy(alpha = 0.1f),
      BirdColors.tealBtn,
      Modifier.weight(1f),
    )
    // Only this cell passes a subtitle, so only it shows the third, smaller line.
    StatCell(
      wordCount.toString(),
      "学会词汇",
      BirdColors.warnBg.copy(alpha = 0.2f),
      BirdColors.amber,
      Modifier.weight(1f),
      "与家中鸟宝共享",
    )
  }
}

@Composable
private fun StatCell(
  value: String,
  label: String,
  background: Color,
  valueColor: Color,
  modifier: Modifier = Modifier,
  subtitle: String? = null,
) {
  // The caller's modifier comes first so the weight set in StatsRow applies. Clipping before
  // background keeps the fill inside the rounded corners.
  Column(
    modifier.clip(RoundedCornerShape(16.dp)).background(background).padding(16.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(value, color = valueColor, fontSize = 36.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(4.dp))
    Text(label, color = BirdColors.inkSoft, fontSize = 12.sp)
    if (subtitle != null) {
      Spacer(Modifier.height(2.dp))
      Text(subtitle, color = BirdColors.inkSoft.copy(alpha = 0.7f), fontSize = 10.sp)
    }
  }
}

@Composable
private fun InfoCard(
  hatchDate: String?,
  healthStatus: String,
  onHatchClick: () -> Unit,
  onHealthClick: () -> Unit,
) {
  // Both rows pass showArrow true and a click handler, so each opens its own dialog in
  // BirdDetailScreen.
  CardSurface(Modifier.fillMaxWidth(), 16.dp) {
    Column(Modifier.padding(16.dp)) {
      // A null hatch date shows a placeholder label instead of an empty value.
      InfoRow(Icons.Filled.Cake, "出壳日期", hatchDate ?: "未记录", true, onClick = onHatchClick)
      // The value color comes from healthStatusColor for the displayed status, so the
      // blank-to-default substitution above also decides the color.
      InfoRow(Icons.Filled.Favorite, "健康状态", healthStatus, true, healthStatusColor(healthStatus), onHealthClick)
    }
  }
}

@Composable
private fun InfoRow(
  icon: ImageVector,
  label: String,
  value: String,
  showArrow: Boolean,
  valueColor: Color = BirdColors.inkSoft,
  onClick: (() -> Unit)? = null,
) {
  // Because clickable is added after the vertical padding, the touch and ripple area lies inside
  // that padding. Rows without onClick get no click handling at all.
  val base = Modifier.fillMaxWidth().padding(vertical = 8.dp)
  Row(
    if (onClick != null) base.clickable(onClick = onClick) else base,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(icon, null, Modifier.size(20.dp), tint = BirdColors.outline)
    Spacer(Modifier.width(12.dp))
    // The label's weight pushes the value and arrow to the end. A long value is cut to one line
    // with an ellipsis instead of wrapping.
    Text(label, Modifier.weight(1f), color = BirdColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Text(value, color = valueColor, fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    if (showArrow) {
      Spacer(Modifier.width(4.dp))
      Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = BirdColors.outline)
    }
  }
}
