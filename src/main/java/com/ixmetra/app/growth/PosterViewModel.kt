/*
 * Builds the data for a shareable poster about the user's main bird and learning progress, and
 * publishes it to the UI as a state flow. refresh launches on the view-model scope and reads the
 * bird, words, plays, check-ins and notes from the repository. It derives counts through
 * StatsCalculator, picks a note photo, and computes days owned and a 14-day learned strip. It then
 * replaces the state in one write. Until the first refresh finishes, Ui reports loading with no
 * data.
 */
package com.ixmetra.app.growth

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.domain.PosterConfig
import com.ixmetra.app.core.domain.PosterData
import com.ixmetra.app.core.domain.StatsCalculator
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray

class PosterViewModel(private val repo: WordRepository) : ViewModel() {

    data class Ui(
        val loading: Boolean = true,
        val data: PosterData? = null,
    )

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    fun refresh(context: Context) {
        viewModelScope.launch {
            val today = LocalDate.now()
            val bird = repo.mainBird()
            val name = bird?.name ?: "小绿"
            val species = bird?.species ?: "八哥"
            val words = repo.getAllWords()
            val plays = repo.allWordPlays()
            val checkins = repo.allCheckins()
            val stats = StatsCalculator.calculate(words, plays, checkins, today)

            val notes = repo.allNotes()
            // photoPaths holds a JSON array of paths; fall back to the single photoPath if it can't be parsed
            val allPhotos = notes.asSequence().flatMap { n ->
                val raw = n.photoPaths
                if (raw != null) {
                    val arr = runCatching { JSONArray(raw) }.getOrNull()
                    if (arr != null) {
                        (0 until arr.length()).map { arr.optString(it) }
                    } else {
                        listOfNotNull(n.photoPath)
                    }
                } else {
                    listOfNotNull(n.photoPath)
                }
            }
            // Takes the first non-blank path whose file exists on disk, in note order. If no path
            // qualifies, photo is null.
            val photo = allPhotos.firstOrNull { it.isNotBlank() && File(it).exists() }

            // Counts days inclusively, so a bird created today gives 1. An unparseable createdAt
            // falls back to 0 and is then raised to 1. A missing bird or createdAt gives 0.
            val days = bird?.createdAt?.let {
                runCatching {
                    ChronoUnit.DAYS.between(LocalDate.parse(it), today) + 1
                }.getOrDefault(0L).toInt().coerceAtLeast(1)
            } ?: 0

            val learnedDates = checkins
                .filter { it.status == "learned" }
                .map { it.date }
                .toSet()
            // Index 0 is thirteen days ago and index 13 is today. A day is matched by
            // LocalDate.toString's ISO yyyy-MM-dd form, so check-in dates must use that exact
            // text.
            val recent = (0 until 14).map { i ->
                val d = today.minusDays((13 - i).toLong())
                learnedDates.contains(d.toString())
            }

            // Each refresh launches its own coroutine, so the refresh that finishes last sets the
            // state.
            _ui.value = Ui(
                loading = false,
                data = PosterData(
                    birdName = name,
                    speciesName = species,
                    daysOwned = days,
                    levelName = stats.levelName,
                    recordedWords = stats.recordedWords,
                    spokenWords = stats.spokenWords,
                    checkinDays = stats.checkinDays,
                    days14 = recent,
                    photoPath = photo,
                    qrUrl = PosterConfig.qrUrl(context),
                ),
            )
        }
    }
}
