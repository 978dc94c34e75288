/*
 * Shows the TV screen for checking, downloading and installing app updates, driven by the state
 * flow of container.appUpdates. Each time the screen enters composition it asks for a check. Every
 * recomposition maps the current UpdateStatus to an accent colour, a heading and a set of action
 * buttons, which call back into the same updates object. Installing needs a real Activity, which
 * updateActivity finds by unwrapping the composition's Context.
 */
package com.lanrovex.trackdrop.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.updates.UpdateStatus

/**
 * Walks the chain of ContextWrapper base contexts until it reaches an Activity. Returns null if
 * the chain ends at a context that is not a wrapper, without having found one.
 */
private fun updateActivity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
fun TvAppUpdates(container: AppContainer) {
    val updates = container.appUpdates
    // Collects only while the lifecycle is at least STARTED, so the screen does not update while
    // it is in the background.
    val state by updates.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { updates.checkNow() }
    val accent = when (state.status) {
        UpdateStatus.CURRENT -> Color(0xFF72E0A4)
        UpdateStatus.AVAILABLE, UpdateStatus.READY -> Color(0xFFFF8995)
        UpdateStatus.ERROR -> TrackDropYellow
        else -> TrackDropCyan
    }
    // Has no else branch, so adding an UpdateStatus value requires a new heading here.
    val heading = when (state.status) {
        UpdateStatus.CURRENT -> "You’re current"
        UpdateStatus.AVAILABLE -> "Update available"
        UpdateStatus.READY -> "Ready to install"
        UpdateStatus.ERROR -> "Couldn’t check updates"
        UpdateStatus.IDLE -> "App updates"
        UpdateStatus.CHECKING -> "Checking for updates"
        UpdateStatus.DOWNLOADING -> "Downloading update"
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("TrackDrop updates", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only the three settled outcomes get a check mark; error and in-progress states
                // show the bare heading.
                Text(
                    text = if (state.status == UpdateStatus.CURRENT ||
                        state.status == UpdateStatus.AVAILABLE ||
                        state.status == UpdateStatus.READY
                    ) "✓ $heading" else heading,
                    color = accent,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(state.message, fontSize = 16.sp)
                Text(
                    "Installed 0.3.4-tv · Build 16",
                    color = TvMuted,
                    fontSize = 14.sp
                )
                state.release?.let { release ->
                    Text("Published ${release.versionName} · Build ${release.versionCode}", color = TvMuted, fontSize = 14.sp)
                    if (state.status == UpdateStatus.DOWNLOADING) {
                        // Multiplying by 100 before dividing keeps integer division from
                        // truncating early: 5,242,880 of 20,971,520 bytes gives 25, and the MiB
                        // figures become 5 / 20. Both MiB values round down, so 1.5 MiB shows as
                        // 1.
                        val progress = state.received * 100L / release.bytes
                        val received = state.received / (1024L * 1024L)
                        val total = release.bytes / (1024L * 1024L)
                        Text("$progress% · $received / $total MiB", color = TrackDropCyan)
                    }
                    // Uses the same build number as the installed label above, so notes appear
                    // only when release.newerThan(16L) holds.
                    if (release.newerThan(16L)) {
                        Text(
                            text = release.notes,
                            color = TvMuted,
                            fontSize = 14.sp
                        )
                    }
                }
                Text(
                    "Your accounts and saved app data stay in place. Android asks you to confirm installation.",
                    color = TvMuted,
                    fontSize = 13.sp
                )
            }
            Column(Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The check button is hidden while a check or download runs, and also once an
                // update is ready.
                val busy = state.status == UpdateStatus.CHECKING ||
                    state.status == UpdateStatus.DOWNLOADING ||
                    state.status == UpdateStatus.READY
                if (!busy) {
                    TvAction("Check for updates", Modifier.fillMaxWidth()) { updates.checkNow() }
                }
                val release = state.release
                // Offered after ERROR as well as AVAILABLE, so a download can be started again
                // after an error, as long as a release is known and it passes the build test.
                if (release != null && release.newerThan(16L) &&
                    (state.status == UpdateStatus.AVAILABLE || state.status == UpdateStatus.ERROR)
                ) {
                    TvAction("Download update", Modifier.fillMaxWidth()) { updates.download() }
                }
                if (state.status == UpdateStatus.DOWNLOADING) {
                    TvAction("Cancel download", Modifier.fillMaxWidth()) { updates.cancelDownload() }
                }
                if (state.status == UpdateStatus.READY) {
                    TvAction("Install update", Modifier.fillMaxWidth()) {
                        // If no Activity is found, the tap does nothing.
                        updateActivity(context)?.let(updates::install)
                    }
                }
                TvAction("Automatic checks: ${if (state.automatic) "On" else "Off"}", Modifier.fillMaxWidth(), state.automatic) {
                    // Flips the value read in this composition; the label changes once the state
                    // flow emits the new setting.
                    updates.setAutomatic(!state.automatic)
                }
            }
        }
    }
}
