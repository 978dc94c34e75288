package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind

// Radio rail of the TV home screen: the recommended stations, or an empty-state row
// with a shortcut to the full radio section.
@Composable
private fun LazyItemScope.radioRecommendationItem(
    homeState: State<HomeUiState>,
    container: AppContainer,
    onSectionSelected: (String) -> Unit,
) {
    // Stations can appear in several rails, so they are merged across all rails and de-duplicated
    // by id, keeping the first occurrence in rail order.
    val station = homeState.value.recommendationRails
        .flatMap { it.collections }
        .filter { it.kind == AppleMusicCollectionKind.STATION }
        .distinctBy { it.id }

    if (station.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TvSectionHeading("Radio recommendations", "Personalized by Apple Music")
            TvCollectionPages(station, { collection -> playRadio(container, collection) })
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight lets the text take the leftover width, keeping the action at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text("Radio recommendations", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = when {
                        // Loading is checked first so the "not returned" message never shows while
                        // recommendations are still being fetched.
                        homeState.value.loading ->
                            "Loading your Apple Music station recommendations…"
                        // A null availability is treated like an unauthorized user and gets the
                        // connect prompt.
                        homeState.value.availability?.userAuthorized == true ->
                            "Apple has not returned personalized station recommendations."
                        else -> "Connect Apple Music for your personalized stations."
                    },
                    color = tvMuted,
                    fontSize = 12.sp,
                )
            }
            TvAction("Browse all radio") { onSectionSelected("Radio") }
        }
    }
}
