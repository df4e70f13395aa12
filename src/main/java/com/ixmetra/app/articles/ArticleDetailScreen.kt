/*
 * Shows one article with its author line, tags, body, related articles and comment thread, plus a
 * favourite toggle and a box for posting a comment. Article data comes from the view model's ui
 * flow and is looked up by id on every recomposition. Comments live in local state, which the
 * article repository fills and which the add and delete helpers are handed so they can replace it.
 * Opening the screen first marks the article read and then loads its comments. Every write runs in
 * a coroutine scope tied to this composition.
 */
package com.ixmetra.app.articles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.core.data.Comment
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.CardSurface
import com.ixmetra.app.core.ui.PrimaryButton
import com.ixmetra.app.core.ui.SettingsTopBar
import kotlinx.coroutines.launch
import org.json.JSONArray

/* —— 文章详情：正文、作者、标签、收藏、评论、相关文章 —— */
@Composable
fun ArticleDetailScreen(
    id: String,
    onBack: () -> Unit,
    onOpenArticle: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val container = (ctx.applicationContext as App).container
    // The factory runs only when the current owner has no ArticlesViewModel yet. Later
    // recompositions get the same instance back.
    val vm: ArticlesViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ArticlesViewModel(container.articleRepository) as T
    })
    val ui by vm.ui.collectAsState()
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Both the comment list and the draft are keyed on id, so switching to another article starts
    // with an empty list and an empty input box.
    val comments = remember(id) { mutableStateOf<List<Comment>>(emptyList()) }
    val draft = remember(id) { mutableStateOf("") }

    // 打开即标记已读，并读出本文评论
    LaunchedEffect(id) {
        // Both steps run in one coroutine: markRead has to complete before the comments are
        // fetched, and an exception from it skips the fetch.
        vm.markRead(id)
        comments.value = container.articleRepository.commentsFor(id)
    }

    // This is null while ui.articles does not yet hold this id. The screen then shows only the top
    // bar and fills in once the flow emits a list that contains it.
    val article = ui.articles.firstOrNull { it.id == id }

    Column(
        Modifier
            .fillMaxSize()
            .background(BirdColors.bg)
    ) {
        SettingsTopBar("文章详情", onBack)
        if (article == null) return@Column
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    article.title,
                    color = BirdColors.ink,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The new favourite value is taken from article.favorite as composed when the tap
                // happens, so tapping an article that is already a favourite sends false.
                Icon(
                    if (article.favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (article.favorite) "取消收藏" else "收藏",
                    tint = if (article.favorite) BirdColors.red else BirdColors.inkSoft,
                    modifier = Modifier
                        .size(28.dp)
                        .clickable { scope.launch { setFavoriteAndToast(container, id, !article.favorite, ctx) } },
                )
            }
            // 作者
            Column {
                Text(article.authorName, color = BirdColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // Empty parts are dropped before joining, so a missing title gives just the date
                // with no stray separator. Two empty parts give an empty line.
                Text(
                    listOf(article.authorTitle, article.authorDate).filter { it.isNotEmpty() }.joinToString(" · "),
                    color = BirdColors.inkSoft,
                    fontSize = 12.sp,
                )
            }
            // 标签
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                jsonList(article.tags).forEach { tag ->
                    Text(
                        "#$tag",
                        color = BirdColors.tealBtn,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .background(BirdColors.surfaceContainer, RoundedCornerShape(50))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }
            Text(article.body, color = BirdColors.ink, fontSize = 16.sp, lineHeight = 26.sp)

            // 相关文章
            val related = jsonList(article.relatedArticles).mapNotNull { rid -> ui.articles.firstOrNull { it.id == rid } }
            // Related ids that are not found in ui.articles are dropped by mapNotNull, and the
            // rest keep their JSON order. The heading appears only when at least one id resolves.
            if (related.isNotEmpty()) {
                Text("相关文章", color = BirdColors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // The position in the related list is passed to ArticleCard along with the
                // article. A tap goes out through onOpenArticle with that article's id.
                related.forEachIndexed { i, a -> ArticleCard(a, i) { onOpenArticle(a.id) } }
            }

            // 评论
            Text("评论 (${comments.value.size})", color = BirdColors.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            comments.value.forEach { c ->
                CardSurface(Modifier.fillMaxWidth(), 16.dp) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(c.userName, color = BirdColors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(8.dp))
                            Text(c.createdAt, color = BirdColors.inkSoft, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            Text(
                                "删除",
                                color = BirdColors.red,
                                fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    // A tap deletes at once. The helper receives the comment id,
                                    // the article id and the comments state.
                                    scope.launch { deleteCommentAndRefresh(container, c.id, id, comments) }
                                },
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(c.text, color = BirdColors.ink, fontSize = 15.sp)
                    }
                }
            }
            OutlinedTextField(
                value = draft.value,
                onValueChange = { draft.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("写下你的评论...", color = BirdColors.inkSoft) },
            )
            PrimaryButton("发表评论", {
                // The draft is read before launching, and blank or whitespace-only text posts
                // nothing. The box is cleared and the page scrolled to the end only after
                // addCommentAndRefresh returns.
                val text = draft.value
                if (text.isNotBlank()) scope.launch {
                    addCommentAndRefresh(container, id, text, comments)
                    draft.value = ""
                    scrollToEnd(scrollState)
                }
            }, Modifier.fillMaxWidth())
        }
    }
}

/** relatedArticles / tags 存的是 JSON 字符串数组；空串为无。 */
private fun jsonList(json: String?): List<String> {
    // Null, empty or whitespace-only input means no entries, so blank text never reaches the
    // JSONArray constructor.
    if (json.isNullOrBlank()) return emptyList()
    // Any other text must parse as a JSON array. If it does not, the constructor throws
    // JSONException, and that exception goes up to the caller.
    val arr = JSONArray(json)
    // Builds a list of the same length by reading each element as a string in order, so ["a","b"]
    // becomes two tags.
    return List(arr.length()) { arr.getString(it) }
}
