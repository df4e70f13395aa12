package com.ixmetra.app.articles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixmetra.app.core.data.ArticleEntity

class ArticlesArticleItem(
    private val article: ArticleEntity,
    private val index: Int,
    private val onOpenArticle: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() { ArticleCard(article, index) { onOpenArticle(article.id) } }
}
