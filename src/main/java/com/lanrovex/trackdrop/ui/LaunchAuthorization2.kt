/*
 * Gets an authorization intent from the view model and launches it only when it arrives without an
 * exception and is not null.
 */
package com.lanrovex.trackdrop.ui

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

private suspend fun launchAuthorization(
    auth: ManagedActivityResultLauncher<Intent, ActivityResult>,
    home: HomeViewModel
) {
    runCatching { home.authorizationIntent() }.getOrNull()?.let { auth.launch(it) }
}
