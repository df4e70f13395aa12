package com.ixmetra.app.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.R
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.net.Api
import com.ixmetra.app.core.ui.AvatarDialog
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.BirdTextField
import com.ixmetra.app.core.ui.CardSurface
import com.ixmetra.app.core.ui.loadBirdPhoto
import com.ixmetra.app.core.ui.presetResOf
import kotlinx.coroutines.launch
import java.io.File

/** 「我的」页：账号卡、鸟宝列表、设置、关于。 */
@Composable
fun MeScreen(
    onOpenAbout: () -> Unit,
    onOpenReminders: () -> Unit,
    onOpenQuickTools: () -> Unit,
    onOpenBirdDetail: (Long) -> Unit,
    onGoCreate: () -> Unit,
    onOpenUsageGuide: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenProUnlock: () -> Unit,
) {
    val context = LocalContext.current
    val container = (context.applicationContext as App).container
    val vm: SettingsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SettingsViewModel(container.wordRepository, container.settings, context.applicationContext) as T
        },
    )
    val state = vm.ui.collectAsState()
    val scope = rememberCoroutineScope()
    val avatarOpen = remember { mutableStateOf(false) }
    val ownerOpen = remember { mutableStateOf(false) }
    val netOk = remember { mutableStateOf<Boolean?>(null) }
    val storageSize = remember { mutableStateOf("") }

    LaunchedEffect(Unit) { vm.refresh() }
    LaunchedEffect(Unit) { netOk.value = Api.health() }
    LaunchedEffect(Unit) { storageSize.value = appStorageSize(context) }

    // 账号头像：相册选图 → 拷进本机 → ACCOUNT_AVATAR
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { saveAvatar(context, uri, vm) }
    }

    LazyColumn(
        Modifier.fillMaxSize().background(BirdColors.bg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { AccountItem(onOpenProUnlock, state, avatarOpen)(this) }
        item { SectionTitle("我的鸟宝") }
        val birds = state.value.birds
        if (birds.isEmpty()) {
            item { EmptyBirdsItem(onGoCreate)(this) }
        } else {
            items(
                birds.size,
                key = MeScreenItemKey({ (it as Bird).id }, birds),
                contentType = MeScreenItemContentType(MeScreenDefaultContentType, birds),
            ) { index ->
                MeScreenItemContent(birds, onOpenBirdDetail, vm, scope, container, state, netOk)(this, index)
            }
            item { AddBirdItem(onGoCreate)(this) }
        }
        item { MeScreenSettingsItem(onOpenReminders, vm, onOpenQuickTools, state, ownerOpen)(this) }
        item { AboutSection(onOpenUsageGuide, onOpenFeedback, vm, context, onOpenAbout, storageSize) }
    }

    if (avatarOpen.value) {
        AvatarDialog(
            currentPath = state.value.accountAvatar,
            onGallery = {
                avatarOpen.value = false
                avatarPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onSelect = { vm.setAccountAvatar(it) },
            onDismiss = { avatarOpen.value = false },
        )
    }
    if (ownerOpen.value) {
        OwnerTitleDialog(
            current = state.value.ownerTitle,
            onSave = { vm.setOwnerTitle(it.trim()); ownerOpen.value = false },
            onDismiss = { ownerOpen.value = false },
        )
    }
}

/** 【您的称呼】输入框；留空保存即恢复默认。 */
@Composable
private fun OwnerTitleDialog(current: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    var title by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("我的称呼", fontWeight = FontWeight.Bold) },
        text = { BirdTextField(value = title, onValueChange = { title = it }, label = "它怎么叫您（留空 = 主人）") },
        confirmButton = { TextButton(onClick = { onSave(title) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = BirdColors.surfaceContainer,
    )
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, bottom = 8.dp),
        color = BirdColors.inkSoft,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** 设置行：图标 + 标题 + 右侧文字；可点时带箭头。 */
@Composable
fun SettingRowIcon(
    icon: ImageVector,
    title: String,
    trailing: String?,
    showArrow: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    val base = Modifier.fillMaxWidth()
    Row(
        (if (onClick != null) base.clickable(onClick = onClick) else base).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = BirdColors.tealBtn)
        Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), color = BirdColors.ink, fontSize = 15.sp)
        if (trailing != null) Text(trailing, color = BirdColors.inkSoft, fontSize = 13.sp)
        if (showArrow) {
            Spacer(Modifier.width(4.dp))
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = BirdColors.outline)
        }
    }
}

/** 账号卡：头像（点它换）、鸟友号、正式版徽标；点卡片去解锁页。 */
@Composable
fun AccountCard(
    avatar: String?,
    birdFriendId: String,
    unlocked: Boolean,
    onChangeAvatar: () -> Unit,
    onClick: () -> Unit,
) {
    CardSurface(Modifier.fillMaxWidth(), 16.dp, onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(56.dp).clip(CircleShape).background(BirdColors.surfaceContainer)
                    .clickable { onChangeAvatar() },
                contentAlignment = Alignment.Center,
            ) {
                val presetRes = avatar?.let { presetResOf(it) }
                val bitmap = if (presetRes == null && avatar != null) loadBirdPhoto(File(avatar)) else null
                if (bitmap != null) {
                    Image(bitmap, "账号头像", Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                } else {
                    Image(painterResource(presetRes ?: R.drawable.mascot_bird), "账号头像",
                        Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("鸟友", color = BirdColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("鸟友号 $birdFriendId", color = BirdColors.inkSoft, fontSize = 13.sp)
            }
            Text(
                if (unlocked) "正式版" else "解锁专业版",
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(if (unlocked) BirdColors.tealBtn else BirdColors.surfaceContainerLow)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (unlocked) BirdColors.surfaceContainer else BirdColors.tealBtn,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
fun EmptyBirdsRow(onGoCreate: () -> Unit) {
    CardSurface(Modifier.fillMaxWidth(), 16.dp, onClick = onGoCreate) {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.drawable.mascot_bird), null, Modifier.size(64.dp), contentScale = ContentScale.Crop)
            Spacer(Modifier.width(8.dp))
            Text("还没有鸟宝档案，点这里创建", color = BirdColors.inkSoft, fontSize = 14.sp)
        }
    }
}

@Composable
fun AddBirdRow(onGoCreate: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(BirdColors.surfaceContainerLow)
            .clickable { onGoCreate() }.padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Add, null, Modifier.size(20.dp), tint = BirdColors.tealBtn)
        Spacer(Modifier.width(6.dp))
        Text("添加鸟宝", color = BirdColors.tealBtn, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
