/*
 * Shows the form for creating a new bird profile and hands the result to the shared settings view
 * model. CreateBirdScreen fetches the app container, obtains a SettingsViewModel, refreshes it
 * once and places CreateWizard under a top bar. CreateWizard keeps the name, species, hatch date
 * and photo path in local Compose state. Saving passes these four values to createBird and then
 * leaves the screen through onBack.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.HatchDateDialog
import com.ixmetra.app.core.ui.PrimaryButton
import com.ixmetra.app.core.ui.SettingsTopBar
import com.ixmetra.app.core.ui.SpeciesChips
import com.ixmetra.app.core.ui.loadBirdPhoto
import com.ixmetra.app.core.ui.rememberGalleryPicker
import java.io.File

/** 新建鸟档案独立页。 */
@Composable
@Suppress("UNCHECKED_CAST")
fun CreateBirdScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The application context must be the App class, or this cast throws ClassCastException before
    // any UI is drawn.
    val container = (context.applicationContext as App).container
    // viewModel caches the instance per owner, so this factory runs only when no SettingsViewModel
    // exists yet. It injects the container's word repository, settings and the application
    // context.
    val vm: SettingsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SettingsViewModel(container.wordRepository, container.settings, context.applicationContext) as T
        },
    )
    vm.ui.collectAsState()
    // The Unit key makes refresh run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        SettingsTopBar("新成员报到", onBack)
        CreateWizard(vm, onBack)
    }
}

/**
 * Builds the wizard UI from remembered state. This state survives recomposition but resets when
 * the composable leaves composition, because it uses remember rather than rememberSaveable.
 */
@Composable
private fun CreateWizard(vm: SettingsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    // The default matches the first chip in the species list below, so one chip starts selected.
    var species by remember { mutableStateOf("八哥") }
    var date by remember { mutableStateOf<String?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Stays null until the gallery picker reports a path. The preview and createBird both rely on
    // null meaning no photo.
    var photoPath by remember { mutableStateOf<String?>(null) }
    // Creates the hatch folder in internal storage if it is missing, then names the target file
    // bird_<currentTimeMillis>.jpg. This expression runs again on each recomposition, so every
    // pass yields a new name.
    val photoDest = File(context.filesDir, "hatch").apply { mkdirs() }
        .let { File(it, "bird_${System.currentTimeMillis()}.jpg") }
    // The picker callback stores whatever path string it receives. That value drives the preview
    // and is what gets saved.
    val pickPhoto = rememberGalleryPicker(photoDest) { photoPath = it }
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(8.dp))
        Text("给它建个专属的小档案，开启你们的训练之旅。", color = BirdColors.inkSoft, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The whole 112dp avatar area, including the badge, opens the picker.
            Box(modifier = Modifier.size(112.dp).clickable(onClick = pickPhoto)) {
                Box(
                    modifier = Modifier.size(112.dp).clip(CircleShape).background(BirdColors.surfaceContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // If there is no path, or loadBirdPhoto returns null, the bundled default
                    // avatar is shown instead.
                    val bmp = photoPath?.let { loadBirdPhoto(File(it)) }
                    if (bmp != null) {
                        Image(bmp, "鸟宝靓照", modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                    } else {
                        Image(painterResource(R.drawable.aida_21), "鸟宝头像",
                            modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                    }
                }
                // The badge is aligned bottom-end inside the same box, so it overlaps the circle's
                // lower-right edge.
                Box(
                    modifier = Modifier.align(Alignment.BottomEnd).size(32.dp).clip(CircleShape).background(BirdColors.tealBtn),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.AddAPhoto, null, modifier = Modifier.size(18.dp), tint = Color.White)
                }
            }
            Spacer(Modifier.height(4.dp))
            Text("上传靓照", modifier = Modifier.clickable(onClick = pickPhoto),
                color = BirdColors.tealBtn, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(8.dp))
        Text("鸟宝大名", color = BirdColors.tealDeep, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = name, onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            textStyle = androidx.compose.ui.text.TextStyle(color = BirdColors.ink, fontSize = 16.sp),
            leadingIcon = { Icon(Icons.Filled.Edit, null, modifier = Modifier.size(20.dp), tint = BirdColors.grayBlue) },
            singleLine = true, shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = BirdColors.surfaceContainerLow, unfocusedContainerColor = BirdColors.surfaceContainerLow,
                cursorColor = BirdColors.tealBtn, focusedBorderColor = BirdColors.tealBtn, unfocusedBorderColor = BirdColors.outlineVariant),
        )
        Text("种类", color = BirdColors.tealDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // Tapping a chip replaces species outright, so exactly one value is kept.
        SpeciesChips(species, listOf("八哥", "鹩哥", "虎皮", "玄凤", "其他小可爱")) { species = it }

        Text("破壳日 (大概日期也可)", color = BirdColors.tealDeep, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall)
        Row(
            Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(16.dp))
                .background(BirdColors.surfaceContainerLow)
                .border(1.dp, BirdColors.outlineVariant, RoundedCornerShape(16.dp))
                .clickable { showDatePicker = true }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both null and an empty string count as no date, which shows the grey placeholder.
            // This check is also why the !! below cannot throw.
            val hasDate = !date.isNullOrEmpty()
            Icon(Icons.Filled.CalendarToday, null, modifier = Modifier.size(20.dp), tint = BirdColors.grayBlue)
            Spacer(Modifier.width(12.dp))
            Text(if (hasDate) date!! else "选一个日期", fontSize = 16.sp,
                color = if (hasDate) BirdColors.ink else BirdColors.grayBlue)
        }

        Spacer(Modifier.height(12.dp))
        // A name made only of spaces counts as blank, so the button stays disabled. Species, date
        // and photo are never required.
        val canSave = name.isNotBlank()
        PrimaryButton("保存档案", {
            // Date and photoPath may be null here. onBack runs right after the call returns and
            // does not wait for any result from the view model.
            vm.createBird(name, species, date, photoPath)
            onBack()
        }, modifier = Modifier.fillMaxWidth(), enabled = canSave)
        Spacer(Modifier.height(24.dp))
    }

    if (showDatePicker) {
        // Confirm stores the string form of the picked value and closes the dialog. Dismiss only
        // closes it, so any earlier date is kept.
        HatchDateDialog(onConfirm = { date = it.toString(); showDatePicker = false }, onDismiss = { showDatePicker = false })
    }
}
