/*
 * Saves a new comment for the article through the repository, then reloads that article's comments
 * into the Compose state so its readers recompose.
 */
package com.ixmetra.app.articles

import androidx.compose.runtime.MutableState
import com.ixmetra.app.AppContainer
import com.ixmetra.app.core.data.Comment

internal suspend fun addCommentAndRefresh(
    container: AppContainer,
    articleId: String,
    text: String,
    comments: MutableState<List<Comment>>
) {
    container.articleRepository.addComment(articleId, text)
    // Runs only after addComment returns, so the reloaded list includes the stored comment.
    comments.value = container.articleRepository.commentsFor(articleId)
}
