/*
 * Holds an article list screen's state in a StateFlow. On creation it collects the repository's
 * article flow and copies each emitted list into the state. refresh and markRead launch repository
 * calls in the view model's scope, and markRead also reloads the list directly.
 */
package com.ixmetra.app.articles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.ArticleEntity
import com.ixmetra.app.core.data.ArticleRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ArticlesViewModel(private val repo: ArticleRepository) : ViewModel() {

    data class UiState(
        val articles: List<ArticleEntity> = emptyList(),
        val loaded: Boolean = false
    )

    /**
     * Only this class writes _ui, and callers observe the read-only ui.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    init {
        viewModelScope.launch {
            // loaded stays false until the first emission, even if that list is empty.
            repo.articlesFlow().collect { list ->
                _ui.update { it.copy(articles = list, loaded = true) }
            }
        }
    }

    fun refresh() {
        // New data reaches ui only through the articlesFlow collection started in init.
        viewModelScope.launch { repo.refresh() }
    }

    fun markRead(id: String) {
        // The read is recorded first, so the list read back from repo.all() shows it.
        viewModelScope.launch { repo.markRead(id); _ui.update { it.copy(articles = repo.all()) } }
    }
}
