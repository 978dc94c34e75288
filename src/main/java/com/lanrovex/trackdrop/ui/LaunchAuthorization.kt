/*
 * Asks the view model for an authorization intent and launches it; an exception or a null intent
 * skips the launch.
 */
package com.lanrovex.trackdrop.ui

import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal suspend fun launchAuthorization(
    auth: ManagedActivityResultLauncher<Intent, ActivityResult>,
    home: HomeViewModel
) {
    runCatching { home.authorizationIntent() }.getOrNull()?.let { auth.launch(it) }
}
