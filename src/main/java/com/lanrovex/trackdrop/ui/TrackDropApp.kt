/*
 * Chooses the root screen from the account state that RootViewModel exposes. Terms, restore
 * progress and a restore error each get a full-screen RootMessage, and every other state is passed
 * to TvShell. The state flow is collected only while the lifecycle is started, so each new state
 * recomposes this choice, and RootMessage moves focus onto its button when it has one.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.account.AccountState

/**
 * The root: the terms gate, restore progress and a restore error with retry come before the shell.
 */
@Composable
fun TrackDropApp(container: AppContainer) {
    // The factory lets viewModel() build RootViewModel from the container; later recompositions
    // get the same instance back.
    val viewModel: RootViewModel = viewModel(factory = RootViewModelFactory(container))
    val account by viewModel.accountState.collectAsStateWithLifecycle()
    TrackDropTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The smart-cast value is what the branches use, so Error's message and TvShell's
            // state come from the same read.
            when (val state = account) {
                AccountState.TermsRequired -> RootMessage(
                    "Welcome to TrackDrop",
                    "By continuing you accept TrackDrop's terms of use and privacy policy.",
                    "Accept and continue",
                    TrackDropAcceptTermsAction(viewModel),
                )
                // No label or callback is given, so no button or focus request appears, only the
                // progress indicator.
                AccountState.Restoring -> RootMessage("Restoring your TrackDrop account…", busy = true)
                is AccountState.Error -> RootMessage("TrackDrop", state.message, "Retry", TrackDropRetryRestoreAction(viewModel))
                else -> TvShell(container, state)
            }
        }
    }
}

/** One centered screen: a title, an optional text, and either an action or a progress indicator. */
@Composable
private fun RootMessage(title: String, text: String? = null, action: String? = null, onAction: (() -> Unit)? = null, busy: Boolean = false) {
    Column(
        Modifier.fillMaxSize().padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 32.sp, color = TrackDropYellow)
        text?.let { Text(it) }
        // The button is drawn only when both the label and the callback are present.
        if (action != null && onAction != null) {
            // remember keeps one FocusRequester for as long as this button stays in the
            // composition.
            val focus = remember { FocusRequester() }
            Button(onClick = onAction, modifier = Modifier.focusRequester(focus)) { Text(action) }
            // Focus is requested in an effect, after the button has been attached to the
            // requester; keyed on the label, it runs again when another action replaces it, so the
            // remote's select hits the button with no move first.
            LaunchedEffect(action) { focus.requestFocus() }
        }
        if (busy) {
            CircularProgressIndicator()
        }
    }
}
