/*
 * Shows an article browsing screen and a topic list screen, both fed by an ArticlesViewModel built
 * from the application container's article repository. Each screen calls refresh once when it
 * enters composition and redraws from the collected ui state. ArticlesScreen keeps the search
 * text, the selected chip and the favorites toggle as local remembered state, and filters the
 * loaded articles in memory. It also shows the article with the lowest sortOrder as the featured
 * hero. ArticleCard is shared by both screens: catOf supplies its label text, categoryColor its
 * label color, and its list index picks one of four pictures.
 */
package com.ixmetra.app.articles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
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
import com.ixmetra.app.core.data.ArticleEntity
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.CardSurface
import com.ixmetra.app.core.ui.SettingsTopBar

/* ============================================================================================
 *  养鸟知识 / 精选专题
 *  搜索 / 分类 / 收藏为纯前端过滤（按文章 category 文本匹配）。
 * ============================================================================================ */

/** 分类 chip 选项：名称与图标。 */
private val categoryOptions = listOf(
    "训练技巧" to Icons.Filled.Psychology,
    "饲养食谱" to Icons.Filled.Eco,
    "繁育知识" to Icons.Filled.Pets,
    "健康医疗" to Icons.Filled.MedicalServices,
)

/**
 * Used by catOf when an article's category is null or empty. Math.floorMod keeps the index in 0..2
 * even for a negative sortOrder, so sortOrder 4 gives 1 ("饮食营养") and sortOrder -1 gives 2 ("健康").
 * The labels contain keywords that matchesCategory and categoryColor test: "训练" falls under the
 * 训练技巧 chip, "饮食营养" under 饲养食谱 and "健康" under 健康医疗. No fallback label falls under 繁育知识.
 */
private val fallbackCats = listOf("训练", "饮食营养", "健康")

/**
 * onOpenArticle receives the id of the tapped article, from either the hero or a card.
 * onOpenTopics is called only from the hero's "更多" link, and its default does nothing.
 */
@Composable
fun ArticlesScreen(
    onBack: () -> Unit,
    onOpenArticle: (String) -> Unit,
    onOpenTopics: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // The cast requires the application class to be App; any other Application subclass throws
    // ClassCastException here.
    val container = (ctx.applicationContext as App).container
    // viewModel returns the instance already stored for ArticlesViewModel in the current
    // ViewModelStoreOwner, so this factory object runs only when none exists yet. It ignores
    // modelClass, and the unchecked cast holds because it is asked only for ArticlesViewModel.
    val vm: ArticlesViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ArticlesViewModel(container.articleRepository) as T
    })
    // The delegate recomposes the screen whenever the view model emits new state; only loaded and
    // articles are read from it.
    val ui by vm.ui.collectAsState()

    // 交互状态（纯前端）
    var query by remember { mutableStateOf("") }
    // Holds one of the exact chip names from categoryOptions, because matchesCategory and the chip
    // highlight compare by string equality.
    var selectedCategory by remember { mutableStateOf<String?>(null) } // null = 全部
    // Combined with AND alongside the search and the category, so the star chip narrows the
    // current results and does not replace them.
    var showFavoritesOnly by remember { mutableStateOf(false) }

    // The Unit key runs refresh once per entry into composition and not on later recompositions.
    // Leaving the screen and coming back starts it again.
    LaunchedEffect(Unit) { vm.refresh() }

    // Taken from the full, unfiltered list, so search and chips never change the hero. minByOrNull
    // gives null for an empty list, and on a tie in sortOrder it keeps the first article in list
    // order.
    val featured = ui.articles.minByOrNull { it.sortOrder }
    // Trims the query, and replaces only the exact input "金刚" with "金刚鹦鹉". Because normalized
    // depends on query alone, query as a remember key covers it.
    val normalized = query.trim().let { if (it == "金刚") "金刚鹦鹉" else it }
    // Recomputed only when one of the four keys changes; otherwise recompositions reuse the last
    // list. Example: query "  训练 " trims to "训练" and matches any title or summary containing it,
    // ignoring case. An empty or blank query lets every article pass the text test.
    val filtered = remember(query, selectedCategory, showFavoritesOnly, ui.articles) {
        ui.articles.filter { a ->
            val matchesQuery = normalized.isEmpty() ||
                a.title.contains(normalized, ignoreCase = true) ||
                a.summary.contains(normalized, ignoreCase = true) ||
                (a.title.contains(query.trim(), ignoreCase = true)) ||
                (a.summary.contains(query.trim(), ignoreCase = true))
            // The fallback category is picked by sortOrder, here and in ArticleCard, so an article
            // with an empty category is matched and shown under the same one. The !! is needed
            // because a delegated var cannot be smart-cast; the null check before || already rules
            // out null.
            val matchesCategory = selectedCategory == null || matchesCategory(catOf(a, a.sortOrder), selectedCategory!!)
            // When the toggle is off, this passes every article; when it is on, only articles
            // whose favorite is true remain.
            val matchesFavorite = !showFavoritesOnly || a.favorite
            matchesQuery && matchesCategory && matchesFavorite
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(BirdColors.bg)
    ) {
        SettingsTopBar("养鸟知识", onBack)
        // The empty-state message waits for loaded. Before loading finishes, the list branch
        // renders with no articles, showing the hero header without a card and the "没有找到相关文章"
        // message.
        if (ui.loaded && ui.articles.isEmpty()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.mascot_bird),
                    contentDescription = null,
                    modifier = Modifier.size(72.dp),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "养鸟知识正在准备中，连上网络后再进来看看",
                    color = BirdColors.inkSoft,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
        // Rows in order: search field, chips, hero, section header, then either the no-results box
        // or one card per filtered article.
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                // The text state lives in ArticlesScreen, so each keystroke updates query and
                // reruns the remembered filter.
                SearchBar(query = query, onQueryChange = { query = it })
            }
            item {
                // The callback receives null when the selected chip is tapped again, which clears
                // the category filter.
                CategoryChips(
                    selected = selectedCategory,
                    favorites = showFavoritesOnly,
                    onCategorySelected = { selectedCategory = it },
                    onFavoritesClick = { showFavoritesOnly = !showFavoritesOnly },
                )
            }
            item {
                FeaturedHero(featured, onOpenArticle, onOpenTopics)
            }
            item {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "最新干货",
                        color = BirdColors.ink,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) { }
                }
            }
            // Reached when the filters exclude every article, or while ui.articles is still empty
            // before loading finishes.
            if (filtered.isEmpty()) {
                item {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("没有找到相关文章", color = BirdColors.inkSoft, fontSize = 14.sp)
                    }
                }
            }
            // These items have no keys, and i is the position within the filtered list. Changing
            // the filter can therefore change an article's picture.
            filtered.forEachIndexed { i, article ->
                item {
                    // ArticleCard reports only a tap; the id is captured here from the article of
                    // this iteration.
                    ArticleCard(article, i) { onOpenArticle(article.id) }
                }
            }
        }
        }
    }
}

/* —— 搜索框 —— */
@Composable
private fun SearchBar(query: String, onQueryChange: (String) -> Unit) {
    // A controlled field whose text always comes from query; singleLine keeps Enter from adding
    // line breaks. The unfocused border is transparent, so the outline shows only while the field
    // has focus.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp),
        textStyle = TextStyle(color = BirdColors.ink, fontSize = 16.sp),
        placeholder = {
            Text("搜索干货...", color = BirdColors.inkSoft.copy(alpha = 0.8f), fontSize = 16.sp)
        },
        leadingIcon = {
            Icon(
                Icons.Filled.Search,
                contentDescription = null,
                tint = BirdColors.inkSoft,
                modifier = Modifier.size(24.dp),
            )
        },
        singleLine = true,
        shape = CircleShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = BirdColors.surfaceContainer,
            unfocusedContainerColor = BirdColors.surfaceContainer,
            focusedBorderColor = BirdColors.tealBtn,
            unfocusedBorderColor = Color.Transparent,
            cursorColor = BirdColors.tealBtn,
        ),
    )
}

/* —— 分类匹配 —— */
private fun matchesCategory(category: String, chip: String): Boolean {
    // Maps a chip name to substring checks on an article's category text. Example: category "饮食营养"
    // with chip "饲养食谱" contains "饮食", so it matches. A chip name missing from this when returns
    // false and hides every article, so names here must equal those in categoryOptions.
    return when (chip) {
        "训练技巧" -> category.contains("训练")
        "饲养食谱" -> category.contains("饮食") || category.contains("营养") || category.contains("食谱") || category.contains("饲养")
        "繁育知识" -> category.contains("繁育")
        "健康医疗" -> category.contains("健康") || category.contains("医疗")
        else -> false
    }
}

/* —— Chips 与收藏 chip —— */
@Composable
private fun CategoryChips(
    selected: String?,
    favorites: Boolean,
    onCategorySelected: (String?) -> Unit,
    onFavoritesClick: () -> Unit,
) {
    // horizontalScroll lets the five chips run past the screen width; the scroll position is
    // remembered across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for ((name, icon) in categoryOptions) {
            val isSelected = name == selected
            // Shadow is applied before clip so it is drawn outside the circle. clickable comes
            // after clip so the ripple stays in the pill shape, and before padding so the padded
            // area also responds to taps.
            Row(
                Modifier
                    .then(if (isSelected) Modifier.shadow(4.dp, CircleShape) else Modifier)
                    .clip(CircleShape)
                    .background(if (isSelected) BirdColors.tealBtn else BirdColors.surfaceContainer)
                    .clickable { onCategorySelected(if (isSelected) null else name) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = if (isSelected) Color.White else BirdColors.inkSoft,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    name,
                    color = if (isSelected) Color.White else BirdColors.inkSoft,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The favorites chip sits in the same row but has its own state, so it can be on together
        // with any category chip.
        Row(
            Modifier
                .then(if (favorites) Modifier.shadow(4.dp, CircleShape) else Modifier)
                .clip(CircleShape)
                .background(if (favorites) BirdColors.amber else BirdColors.surfaceContainer)
                .clickable(onClick = onFavoritesClick)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Star,
                contentDescription = null,
                tint = if (favorites) Color.White else BirdColors.inkSoft,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "收藏",
                color = if (favorites) Color.White else BirdColors.inkSoft,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/* —— 精选专题 Hero —— */
@Composable
private fun FeaturedHero(
    featured: ArticleEntity?,
    onOpenArticle: (String) -> Unit,
    onMore: () -> Unit,
) {
    // The header row with the "更多" link is always drawn; the image card below appears only when
    // featured is non-null.
    Column {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "精选专题",
                color = BirdColors.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable(onClick = onMore)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "更多",
                    color = BirdColors.tealBtn,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = BirdColors.tealBtn,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        if (featured != null) {
            // The card always shows the same picture whatever the article is, and a tap opens
            // featured.id.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable { onOpenArticle(featured.id) }
            ) {
                Image(
                    painter = painterResource(R.drawable.aida_23),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
                // The gradient runs from clear at the top to dark at the bottom, behind the white
                // title and summary placed at BottomStart.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, BirdColors.onSurface.copy(alpha = 0.8f)),
                            ),
                        )
                )
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // A null or blank category shows "新手指南" here, while cards use catOf, which
                    // picks from fallbackCats by sortOrder. The same article can therefore carry
                    // different labels in the hero and in the list.
                    Text(
                        featured.category.takeUnless { it.isNullOrBlank() } ?: "新手指南",
                        color = BirdColors.onSecondaryContainer,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(BirdColors.warnBg.copy(alpha = 0.9f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        featured.title,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        featured.summary.takeUnless { it.isNullOrBlank() } ?: "点击阅读全文",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/* —— 文章列表项 —— */
@Composable
internal fun ArticleCard(article: ArticleEntity, index: Int, onClick: () -> Unit) {
    // Uses the same catOf call as the category filter, so an article shows the label it is
    // filtered under.
    val cat = catOf(article, article.sortOrder)
    CardSurface(Modifier.fillMaxWidth(), 16.dp, onClick = onClick) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // index comes from forEachIndexed and is never negative, so img is always in 0..3.
            // Example: index 5 gives 1, which shows aida_24.
            val img = index % 4
            Box(
                Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(
                        when (img) {
                            0 -> R.drawable.aida_23
                            1 -> R.drawable.aida_24
                            2 -> R.drawable.aida_25
                            else -> R.drawable.aida_26
                        },
                    ),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the 96dp picture and the 12dp
            // spacer.
            Column(Modifier.weight(1f)) {
                Text(
                    cat,
                    color = categoryColor(cat),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    article.title,
                    color = BirdColors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.Visibility,
                        contentDescription = null,
                        tint = BirdColors.grayBlue,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(viewsOf(article), color = BirdColors.grayBlue, fontSize = 12.sp)
                    Spacer(Modifier.width(16.dp))
                    Icon(
                        Icons.Filled.Schedule,
                        contentDescription = null,
                        tint = BirdColors.grayBlue,
                        modifier = Modifier.size(14.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    // When minutesOf returns an empty string, the clock icon is still drawn with
                    // no text beside it.
                    Text(minutesOf(article), color = BirdColors.grayBlue, fontSize = 12.sp)
                }
            }
        }
    }
}

/* —— 工具函数 —— */
private fun catOf(a: ArticleEntity, sortOrder: Int): String =
    a.category.orEmpty().ifEmpty { fallbackCats[Math.floorMod(sortOrder, fallbackCats.size)] }

/**
 * The views text is shown exactly as stored, with no formatting or unit added.
 */
private fun viewsOf(a: ArticleEntity): String = a.views

/**
 * Example: readMinutes 5 gives "5分钟阅读"; zero or a negative value gives an empty string.
 */
private fun minutesOf(a: ArticleEntity): String =
    if (a.readMinutes > 0) "${a.readMinutes}分钟阅读" else ""

/**
 * Branches are tested top to bottom and the first match wins. A label containing both "训练" and
 * "健康" is amber, and labels such as "饮食营养" fall through to teal.
 */
private fun categoryColor(cat: String): Color = when {
    cat.contains("训练") -> BirdColors.amber
    cat.contains("繁育") -> BirdColors.tertiary
    cat.contains("健康") || cat.contains("医疗") -> BirdColors.red
    else -> BirdColors.tealBtn
}

/**
 * Obtains an ArticlesViewModel the same way ArticlesScreen does and refreshes on entry. It has no
 * search field, chips or hero.
 */
@Composable
fun TopicListScreen(
    onBack: () -> Unit,
    onOpenArticle: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val container = (ctx.applicationContext as App).container
    val vm: ArticlesViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ArticlesViewModel(container.articleRepository) as T
    })
    val ui by vm.ui.collectAsState()

    // As in ArticlesScreen, this refresh runs once per entry into composition.
    LaunchedEffect(Unit) { vm.refresh() }

    Column(
        Modifier
            .fillMaxSize()
            .background(BirdColors.bg)
    ) {
        SettingsTopBar("精选专题", onBack)
        // Before loaded is true the empty LazyColumn is shown, so the screen stays blank below the
        // top bar until data arrives or loading finishes with nothing.
        if (ui.loaded && ui.articles.isEmpty()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.mascot_bird),
                    contentDescription = null,
                    modifier = Modifier.size(72.dp),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "专题内容正在准备中，连上网络后再进来看看",
                    color = BirdColors.inkSoft,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // All articles are listed in repository order with no filtering. Ids must be unique,
            // because LazyColumn rejects duplicate keys. The picture follows the position idx.
            ui.articles.forEachIndexed { idx, a ->
                item(key = a.id) { ArticleCard(a, idx) { onOpenArticle(a.id) } }
            }
        }
        }
    }
}
