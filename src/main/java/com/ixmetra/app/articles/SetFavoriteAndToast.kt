/*
 * Sets or clears an article's favorite flag in the repository, then shows a toast whose text
 * depends on fav.
 */
package com.ixmetra.app.articles

import android.content.Context
import com.ixmetra.app.AppContainer
import com.ixmetra.app.core.ui.toast

internal suspend fun setFavoriteAndToast(
    container: AppContainer,
    articleId: String,
    fav: Boolean,
    context: Context
) {
    container.articleRepository.setArticleFavorite(articleId, fav)
    // Shown only after setArticleFavorite returns, so if it throws, no toast appears.
    toast(context, if (fav) "\u5df2\u6536\u85cf" else "\u5df2\u53d6\u6d88\u6536\u85cf")
}
