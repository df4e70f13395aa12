/*
 * Adds a note photo for today; a null path or failed call is silently dropped.
 */
package com.ixmetra.app.tools

import com.ixmetra.app.core.data.WordRepository

internal suspend fun savePhotoNote(repository: WordRepository, today: String, path: String?) { runCatching { repository.addNotePhoto(today, path!!) } }
