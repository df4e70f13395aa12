package com.ixmetra.app.articles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixmetra.app.core.data.ArticleEntity

class TopicArticleItem(
    private val article: ArticleEntity,
    private val index: Int,
    private val onOpenArticle: (String) -> Unit
) {
    /**
     * Same rendering as ArticlesArticleItem; the click forwards article.id, and index only reaches
     * ArticleCard.
     */
    @Composable
    fun LazyItemScope.Content() { ArticleCard(article, index) { onOpenArticle(article.id) } }
}
