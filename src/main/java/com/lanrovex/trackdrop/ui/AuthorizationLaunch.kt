package com.lanrovex.trackdrop.ui

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal suspend fun launchAuthorization(authLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>, viewModel: HomeViewModel) {
    // Any exception while building the intent means nothing is launched.
    runCatching { viewModel.authorizationIntent() }.getOrNull()?.let(authLauncher::launch)
}
