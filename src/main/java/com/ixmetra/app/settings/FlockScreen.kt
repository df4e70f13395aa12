/*
 * Renders the flock settings screen. FlockScreen loads the birds, the main bird id and a training
 * flag from the app container's word repository, then lists one FlockCard per bird, plus an
 * EmptySlotCard while there are fewer than five birds. Card actions call back into FlockScreen,
 * which writes to the repository in its coroutine scope and then calls reload(), so the list, main
 * id and training flag refresh together. A separate one-time network check feeds a status dot on
 * every card. FlockCard keeps its own menu and delete-confirmation state and offers the menu and
 * deletion only for the main bird.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Egg
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.App
import com.ixmetra.app.R
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.domain.StatsCalculator
import com.ixmetra.app.core.net.Api
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.SettingsTopBar
import com.ixmetra.app.core.ui.loadBirdPhoto
import com.ixmetra.app.core.ui.toast
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.launch

/** 我的鸟群页 */
@Composable
fun FlockScreen(
    onBack: () -> Unit,
    onEditBird: () -> Unit,
    onCreateBird: () -> Unit,
) {
    val context = LocalContext.current
    // Casts the application context to App; the container supplies the word repository used by
    // every load and write below.
    val container = (context.applicationContext as App).container
    val scope = rememberCoroutineScope()

    var birds by remember { mutableStateOf<List<Bird>>(emptyList()) }
    // Falls back to 0L when mainBird() returns null, so no card is marked main unless some bird
    // has id 0.
    var mainId by remember { mutableStateOf(0L) }
    var training by remember { mutableStateOf(false) }
    // Starts true so the first frame shows the loading text instead of an empty list; it is
    // cleared only after the first reload() finishes.
    var loading by remember { mutableStateOf(true) }
    // 三态联网：null=检测中 / true=已连接 / false=离线（进入页检测一次）
    var netOk by remember { mutableStateOf<Boolean?>(null) }

    /** 重拉鸟列表、主鸟与训练状态 */
    suspend fun reload() {
        // Each repository call is awaited in turn and assigned to Compose state, so a caller that
        // awaits reload() sees the refreshed birds and main id afterwards.
        val repo = container.wordRepository
        birds = repo.allBirds()
        mainId = repo.mainBird()?.id ?: 0L
        // 训练中由 StatsCalculator 的状态机计算
        val stats = StatsCalculator.calculate(
            repo.getAllWords(), repo.allWordPlays(), repo.allCheckins(), LocalDate.now())
        // The flag is computed from all words, plays and check-ins as of today's date, not from a
        // single bird. It is passed to every card, but only the main card shows it.
        training = stats.trainingStatus == StatsCalculator.TrainingStatus.TRAINING
    }

    // Keyed on Unit, so it runs once when the screen enters composition. Loading ends when
    // reload() returns, independent of the network check below.
    LaunchedEffect(Unit) { reload(); loading = false }

    // 进入页后台检测一次联网状态
    LaunchedEffect(Unit) { netOk = Api.health() }

    // 切换主鸟：重载列表 + 弹 toast
    fun switchMain(id: Long) {
        // Runs in the composition-bound scope, so the write and reload are cancelled if the screen
        // leaves composition.
        scope.launch {
            container.wordRepository.setMainBird(id)
            reload()
            // The name is looked up after reload(), so it comes from the refreshed list; if the id
            // is no longer present, no toast is shown.
            val name = birds.firstOrNull { it.id == id }?.name
            if (name != null) toast(context, "已切换到 $name")
        }
    }

    Box(Modifier.fillMaxSize().background(BirdColors.bg)) {
        Column(Modifier.fillMaxSize()) {
            SettingsTopBar("我的鸟群", onBack = onBack)

            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("加载中…", fontSize = 14.sp, color = BirdColors.inkSoft)
                }
            } else {
                // The 96dp bottom padding exceeds the FAB's 56dp size plus its 28dp bottom margin
                // (84dp), so the last card or slot can scroll clear of the button.
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        Text(
                            "父母代鸟将作为第一代与新建鸟的属性随机杂交产生新的子代鸟。",
                            fontSize = 11.sp,
                            color = BirdColors.inkSoft,
                        )
                    }

                    // 鸟卡列表（主鸟用 surface-highest + 左色条，其余 surface-container）
                    items(birds, key = { it.id }) { b ->
                        val isMain = b.id == mainId
                        // Items are keyed by bird id, so each card's remembered menu and dialog
                        // state stays with its bird when reload() changes the list. A tap on the
                        // card body stores that bird as main and reloads before calling
                        // onEditBird.
                        FlockCard(
                            bird = b,
                            isMain = isMain,
                            training = training,
                            onClick = {
                                scope.launch { container.wordRepository.setMainBird(b.id); reload(); onEditBird() }
                            },
                            onSwitch = { switchMain(b.id) },
                            netOk = netOk,
                            onDeleteBird = if (isMain) {
                                {
                                    // Only the main card gets a delete callback; other cards get
                                    // null. The toast uses the captured b.name, which is still
                                    // available after the bird is deleted and the list reloaded.
                                    scope.launch {
                                        container.wordRepository.deleteBird(b)
                                        reload()
                                        toast(context, "已删除 ${b.name}")
                                    }
                                }
                            } else null,
                        )
                    }

                    // 空槽位（虚线边框）
                    if (birds.size < 5) item { EmptySlotCard(birds.size) }
                }
            }
        }

        // 新增鸟宝 FAB（加载完成才显示）
        if (!loading) {
            // Hidden while loading. It sits in the outer Box rather than the Column, so it
            // overlays the list at the bottom-end corner.
            Box(
                Modifier.align(Alignment.BottomEnd)
                    .padding(end = 24.dp, bottom = 28.dp)
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(BirdColors.tealBtn)
                    .clickable { onCreateBird() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Add, "添加新鸟宝", modifier = Modifier.size(28.dp), tint = Color.White)
            }
        }
    }
}


/** 一只鸟卡（主鸟=surface-highest + 左色条；次鸟=surface-container + “设为当前”chip）。 */
@Composable
fun FlockCard(
    bird: Bird,
    isMain: Boolean,
    training: Boolean,
    onClick: () -> Unit,
    onSwitch: () -> Unit,
    netOk: Boolean? = null,      // 量表状态点；false 显示离线色
    onDeleteBird: (() -> Unit)? = null,  // 删除回调
) {
    // 主鸟三点菜单 + 删除二次确认
    val menuOpenState = remember { mutableStateOf(false) }
    // Held as MutableState objects rather than only as delegated vars, so the same objects can be
    // handed to the dropdown content and it shares the state this card reads.
    val confirmDeleteState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    var confirmDelete by confirmDeleteState
    // Start padding is 0 so the main card's color bar sits flush with the rounded left edge. A tap
    // anywhere on the row that is not a nested clickable calls onClick.
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (isMain) BirdColors.surfaceContainerHighest else BirdColors.surfaceContainer)
            .clickable { onClick() }
            .padding(start = 0.dp, top = 16.dp, end = 12.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Main cards get an 8dp-wide bar as tall as the 56dp avatar. Other cards use an 8dp
        // spacer, so avatars line up across both kinds.
        if (isMain) {
            Box(Modifier.width(8.dp).fillMaxWidth().height(56.dp).background(BirdColors.tealBtn))
        } else Spacer(Modifier.width(8.dp))
        Spacer(Modifier.width(12.dp))
        // 头像（主鸟=surface-low, 次鸟=secondary-container）
        Box(
            Modifier.size(56.dp).clip(CircleShape)
                .background(if (isMain) BirdColors.surfaceContainerLow else BirdColors.secondaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // 真实照片优先，否则用 aida 素材
            val photo = bird.hatchPhotoPath?.let { loadBirdPhoto(File(it)) }
            when {
                // A loaded photo is cropped to the circle. With no path, or when loadBirdPhoto
                // returns null, the placeholder is picked by id parity: id 4 gives aida_6 and id 7
                // gives aida_7.
                photo != null -> Image(photo, bird.name, Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop)
                else -> Image(
                    painterResource(if (bird.id % 2L == 0L) R.drawable.aida_6 else R.drawable.aida_7),
                    bird.name, Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
            }

        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the name column the leftover width, which pushes the menu button or chip
        // to the right edge.
        Column(Modifier.weight(1f)) {
            Text(bird.name, color = BirdColors.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            // The dot uses the offline color only when netOk is false; null (still checking) and
            // true both use the connected color.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 量表状态色点：离线红，其余显示已连接色
                Box(
                    Modifier.size(8.dp).clip(CircleShape)
                        .background(if (netOk == false) BirdColors.netDown else BirdColors.netUp),
                )
                Spacer(Modifier.width(6.dp))
                // A main card with training true shows its species followed by the training label.
                // Non-main cards show only the species, whatever the flag.
                val status = if (isMain && training) "${bird.species} · 训练中" else bird.species
                Text(status, color = BirdColors.inkSoft, fontSize = 12.sp)
            }
        }
        if (isMain) {
            // 三点菜单仅主鸟
            Box {
                Box(
                    Modifier.size(40.dp).clip(CircleShape).background(BirdColors.cardBg)
                        .clickable { menuOpen = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.MoreVert, "鸟宝菜单", modifier = Modifier.size(20.dp), tint = BirdColors.tealBtn)
                }
                // 菜单项点击只开确认弹窗、不直接删
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    // FlockCardDropdownContent is built from the card's onClick, the delete
                    // callback and both state holders. Its invoke() is called inside the menu's
                    // content, so the items it emits appear in this DropdownMenu.
                    with(FlockCardDropdownContent(onClick, onDeleteBird, menuOpenState, confirmDeleteState)) { invoke() }
                }
            }
            // 删除二次确认（红色删除宝鸟 + 描边取消）
            if (confirmDelete) AlertDialog(
                onDismissRequest = { confirmDelete = false },
                shape = RoundedCornerShape(16.dp),
                containerColor = BirdColors.surfaceContainer,
                title = {
                    Text("确认删除宝鸟？", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = BirdColors.ink)
                },
                text = {
                    Text("删除后，该鸟的所有单词背诵记录、心情与运动统计、成就及养成状态将同步抹除，且无法恢复。",
                        fontSize = 14.sp, color = BirdColors.inkSoft)
                },
                confirmButton = {
                    Column(Modifier.fillMaxWidth()) {
                        // Clears the dialog flag first, then calls the delete callback. If the
                        // callback is null, the only effect is that the dialog closes.
                        Button(
                            onClick = { confirmDelete = false; onDeleteBird?.invoke() },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = BirdColors.redDark),
                        ) { Text("删除宝鸟", fontWeight = FontWeight.Bold) }
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = { confirmDelete = false },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = BirdColors.tealInk),
                            border = BorderStroke(1.5.dp, BirdColors.tealBtn),
                        ) { Text("取消", fontWeight = FontWeight.Bold) }
                    }
                },
            )
        } else {
            // Non-main cards show this chip instead of the menu. Its own clickable calls onSwitch,
            // while a tap elsewhere on the card still calls onClick.
            Text(
                "设为当前",
                modifier = Modifier.clip(RoundedCornerShape(50))
                    .background(BirdColors.cardBg)
                    .border(2.dp, BirdColors.outlineVariant, RoundedCornerShape(50))
                    .clickable { onSwitch() }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = BirdColors.tealBtn, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * usedSlots is the number of slots already used, not an index.
 */
@Composable
private fun EmptySlotCard(usedSlots: Int) {
    // The caller adds this card only while there are fewer than five birds, so it never appears
    // once five exist.
    Column(
        Modifier.fillMaxWidth()
            .drawBehind {
                // The 16f/10f dash intervals are raw pixels, while the stroke width and corner
                // radius are converted from dp. The 16dp radius matches the background shape
                // below.
                drawRoundRect(
                    color = BirdColors.outlineVariant,
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(
                        width = 2.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 10f)),
                    ),
                )
            }
            .background(BirdColors.surfaceContainerLow, RoundedCornerShape(16.dp))
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Egg, null, modifier = Modifier.size(48.dp), tint = BirdColors.outline)
        Spacer(Modifier.height(8.dp))
        Text("还有位置", color = BirdColors.inkSoft, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        // The count is printed as given; with three birds the caption shows 3/5.
        Text("您可以管理最多 5 只鸟。($usedSlots/5 已用槽位)", color = BirdColors.outline, fontSize = 14.sp)
    }
}
