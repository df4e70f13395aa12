package com.ixmetra.app.growth

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.domain.renderPoster
import com.ixmetra.app.core.ui.BackBar
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.toast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 成长海报：PosterViewModel 的数据 → renderPoster → 预览，可存相册、可分享。 */
@Composable
fun PosterScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val container = (ctx.applicationContext as App).container
    val vm: PosterViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = PosterViewModel(container.wordRepository) as T
    })
    val ui by vm.ui.collectAsState()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    var bmp by remember { mutableStateOf<Bitmap?>(null) }

    LaunchedEffect(Unit) { vm.refresh(ctx) }
    LaunchedEffect(ui.data) { bmp = ui.data?.let { renderPoster(it) } }

    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        BackBar(onBack)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("成长海报", color = BirdColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (ui.data?.hasAnyData == false) {
                Text("还没有数据，先陪它练几天再来生成吧", color = BirdColors.inkSoft, fontSize = 14.sp)
            }
            val b = bmp
            if (b == null) {
                Box(Modifier.fillMaxWidth().height(320.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BirdColors.tealBtn)
                }
            } else {
                Image(b.asImageBitmap(), contentDescription = "成长海报", modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), contentScale = ContentScale.Fit)
            }
        }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                onClick = { bmp?.let { savePoster(ctx, it, launcher) } },
                modifier = Modifier.weight(1f).height(52.dp),
                enabled = bmp != null,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = BirdColors.surfaceContainerHigh, contentColor = BirdColors.tealInk)
            ) { Text("保存到相册", fontWeight = FontWeight.Bold) }
            Button(
                onClick = { bmp?.let { sharePoster(ctx, it, launcher) } },
                modifier = Modifier.weight(1f).height(52.dp),
                enabled = bmp != null,
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = BirdColors.tealBtn, contentColor = Color.White)
            ) { Text("分享", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * 把图存进系统相册（MediaStore，Pictures/八哥学舌），成功后海报计数 +1。
 * 相册写入失败（如旧系统无存储权限）时改走分享，用户仍可自行保存。
 */
fun savePoster(context: Context, bitmap: Bitmap, launcher: ActivityResultLauncher<Intent>) {
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "bird_poster_${System.currentTimeMillis()}.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/八哥学舌")
    }
    val resolver = context.contentResolver
    val saved = runCatching {
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
    }.getOrDefault(false)
    if (!saved) {
        toast(context, "存相册失败，改用分享")
        sharePoster(context, bitmap, launcher)
        return
    }
    toast(context, "已保存到相册")
    val settings = (context.applicationContext as App).container.settings
    CoroutineScope(Dispatchers.Main).launch {
        settings.update { it[SettingsKeys.POSTER_COUNT] = (it[SettingsKeys.POSTER_COUNT] ?: 0) + 1 }
    }
}

/** 图先写到缓存，再经 FileProvider 交给系统分享面板。 */
internal fun sharePoster(context: Context, bitmap: Bitmap, launcher: ActivityResultLauncher<Intent>) {
    val file = File(context.cacheDir, "poster.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    launcher.launch(Intent.createChooser(send, "分享海报"))
}
