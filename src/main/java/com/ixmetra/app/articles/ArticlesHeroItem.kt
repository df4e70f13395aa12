package com.ixmetra.app.articles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ixmetra.app.core.data.ArticleEntity

/**
 * Holds one hero article and its open and more callbacks, handed unchanged to FeaturedHero.
 */
class ArticlesHeroItem(
    private val heroArticle: ArticleEntity,
    private val onOpenArticle: (String) -> Unit,
    private val onMore: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() { FeaturedHero(heroArticle, onOpenArticle, onMore) }
}
