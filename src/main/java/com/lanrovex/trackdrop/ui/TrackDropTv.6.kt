package com.lanrovex.trackdrop.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.TvHeaderRow(
    onNavigate: (String) -> Unit,
    scope: CoroutineScope,
    homeViewModel: HomeViewModel,
    authLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    uiState: State<HomeUiState>,
) {
        // SpaceBetween pins the heading left and the action buttons right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TvSectionHeading("Home", "Back → Open player · Menu → playback controls")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TvAction("Search music, artists & more", onClick = { onNavigate("Search") })
                TvAction("Customize Home", onClick = { onNavigate("Customize Home") })
                // Reading uiState.value here makes this row recompose when availability changes,
                // so the connect button appears or disappears without other triggers. While
                // availability is still null, the button stays hidden.
                val availability = uiState.value.availability
                // Offer sign-in only when the SDK is built in and the user has not authorized yet
                if (availability != null && !availability.userAuthorized && availability.sdkCompiled) {
                    // Sign-in runs on the caller's scope rather than in the click handler, so it
                    // outlives this recomposition but is cancelled with that scope.
                    TvAction(
                        "Connect Apple Music",
                        onClick = {
                            scope.launch { connectAppleMusic(authLauncher, homeViewModel) }
                        },
                    )
                }
            }
        }
}

@Composable
private fun LazyItemScope.TvMessageItem(message: String) {
        MessageCard(message)
}
