/*
 * Deletes a comment by its id, then reloads the given article's comments into the Compose state.
 */
package com.ixmetra.app.articles

import androidx.compose.runtime.MutableState
import com.ixmetra.app.AppContainer
import com.ixmetra.app.core.data.Comment

internal suspend fun deleteCommentAndRefresh(
    container: AppContainer,
    id: Long,
    articleId: String,
    comments: MutableState<List<Comment>>
) {
    container.articleRepository.deleteComment(id)
    // articleId must name the deleted comment's article, or the state is filled with another
    // article's list.
    comments.value = container.articleRepository.commentsFor(articleId)
}
