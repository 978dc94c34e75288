package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind
import com.lanrovex.trackdrop.core.model.AppleMusicRecommendationRail

@Composable
private fun LazyItemScope.TvRecommendedForYouItem(
    model: HomeViewModel,
    state: State<HomeUiState>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Recommended for you",
            fontWeight = FontWeight.Bold,
            fontSize = if (state.value.title == "Made for You") 22.sp else 15.sp,
        )
        // Songs appear only when the title equals "Made for You" exactly, the same test that
        // enlarges the heading. Any other title shows the status text, even if songs are loaded.
        if (state.value.title == "Made for You") {
            TvSongPages(
                state.value.songs,
                model::openSong,
                model::playSong,
            )
        } else {
            Text(
                text = if (state.value.loading) {
                    "Loading Apple Music recommendations…"
                } else {
                    "No personalized results yet. Charts below are not personalized."
                },
                color = tvMuted,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Collections open through model and songs through model2.
 */
@Composable
private fun LazyItemScope.TvRecommendationRailItem(
    rail: AppleMusicRecommendationRail,
    model: SearchViewModel,
    openSection: (String) -> Unit,
    model2: HomeViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TvSectionHeading(rail.title, "Personalized by Apple Music")
        // Stations are left out of the collection pages.
        val collections = rail.collections.filterNot { it.kind == AppleMusicCollectionKind.STATION }
        // Skipped when every collection was a station or the rail had none.
        if (collections.isNotEmpty()) {
            TvCollectionPages(
                collections,
                { collection ->
                    model.openCollection(collection)
                    // The collection goes to the search model first, then the Search section is
                    // opened.
                    openSection("Search")
                },
            )
        }
        if (rail.songs.isNotEmpty()) {
            TvSongPages(
                rail.songs,
                model2::openSong,
                model2::playSong,
            )
        }
    }
}
