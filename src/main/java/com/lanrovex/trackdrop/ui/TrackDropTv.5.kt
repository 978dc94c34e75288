package com.lanrovex.trackdrop.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind

/**
 * These names also serve as preference keys ("visible.<name>") and as entries in the saved order,
 * so renaming one loses its saved settings.
 */
private val homeSections = listOf("Radio recommendations", "Recommended for you", "Song recommendations", "Podcasts", "SoundCloud mixes", "Around TrackDrop")
@Composable private fun homePreferences() = LocalContext.current.getSharedPreferences("tv_home", 0)

@Composable private fun TvHome(container: AppContainer, model: HomeViewModel, navigate: (String) -> Unit) {
    val state = model.state.collectAsStateWithLifecycle()
    // The fixed key gives every recomposition the same SearchViewModel instance.
    val searchModel: SearchViewModel = viewModel(key = "search", factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchViewModel(container) as T
    })
    val preferences = homePreferences(); val visibleOrder = preferences.getString("order.v2", homeSections.joinToString(","))!!
        .split(",").filter { it in homeSections }
    val scope = rememberCoroutineScope()
    val authorizationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        model.handleAuthorization(result.data)
    }
    LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TvNowCard(navigate, scope, model, authorizationLauncher, state) }
        if (state.value.loading) item { AppInlineStatus("Loading Apple Music sections…") }
        state.value.message?.let { item { AppInlineStatus(it) } }
        visibleOrder.forEach { section ->
            if (!preferences.getBoolean("visible.$section", section in homeSections.take(3))) return@forEach
            when (section) {
                "Radio recommendations" -> item { TvRadioRecommendationsRail(state, container, navigate) }
                "Recommended for you" -> {
                    // Keep rails that have songs or at least one collection that isn't a station.
                    val rails = state.value.recommendationRails.filter {
                        it.songs.isNotEmpty() || it.collections.any { collection -> collection.kind != AppleMusicCollectionKind.STATION }
                    }
                    // If no rail qualifies, catalog picks fill the section so it isn't left empty.
                    if (rails.isEmpty()) item { TvCatalogPicks(state, model) } else rails.forEach { rail ->
                        item(key = "recommendation:${rail.id}") {
                            AppleMusicRecommendationRailContent(rail, searchModel, navigate, model)
                        }
                    }
                }
                "Song recommendations" -> item { TvRecommendations(model, state) }
                "Podcasts" -> item { TvPodcasts(navigate) }
                "SoundCloud mixes" -> item { TvSoundCloud(navigate) }
                "Around TrackDrop" -> item { TvNearbySection(navigate) }
            }
        }
        // Offer Apple Music sign-in while the user hasn't authorized access.
        state.value.availability?.takeIf { !it.userAuthorized }?.let { status ->
            item { TvAuthorizationCard(status, scope, model, authorizationLauncher) }
        }
        item { TvLibrarySection(state, model, navigate) }
        item { TvBottomActions(navigate) }
    }
}
