/*
 * Runs the TV sign-in flow: asks the account repository for a pairing, shows its completion URI as
 * a QR code with the user code, and polls until pairing succeeds, fails or expires. All of the
 * flow hangs on `pairing`. Setting it starts the polling effect keyed on it. Clearing it cancels
 * that loop and brings back the start button. A retry action appears only while the account state
 * is an error.
 */
package com.lanrovex.trackdrop.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.account.AccountState
import com.lanrovex.trackdrop.account.TvAccountPairing
import com.lanrovex.trackdrop.core.network.HttpFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TvAccountSignIn(container: AppContainer) {
    val accountState by container.accountRepository.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var pairing by remember { mutableStateOf<TvAccountPairing?>(null) }
    var secondsLeft by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(pairing) {
        val active = pairing ?: return@LaunchedEffect
        // The deadline uses elapsedRealtime, so wall-clock changes do not move it; for example,
        // expiresInSeconds 600 puts it 600,000 ms from now.
        val expiresAt = SystemClock.elapsedRealtime() + active.expiresInSeconds * 1000L
        message = "On your phone or computer, sign in with the same Apple Account used in TrackDrop on iOS, then confirm this TV code."
        while (SystemClock.elapsedRealtime() < expiresAt) {
            // The countdown is recomputed once per poll interval, not every second; 125,400 ms
            // left gives 125, shown as 2:05.
            secondsLeft = ((expiresAt - SystemClock.elapsedRealtime()) / 1000L).toInt().coerceAtLeast(0)
            // The wait comes before the poll, so the first poll happens one full interval after
            // the code appears.
            delay(active.intervalSeconds * 1000L)
            try {
                // A true result means the pairing completed; clearing `pairing` hides the QR code,
                // and returning ends the loop.
                if (container.accountRepository.pollTvPairing(active)) {
                    pairing = null
                    return@LaunchedEffect
                }
            } catch (error: CancellationException) {
                // This is rethrown so that clearing `pairing` or leaving the screen cancels the
                // loop instead of showing the interrupted message; it must come before the generic
                // Exception catch.
                throw error
            } catch (error: HttpFailure) {
                // Only 429 keeps polling: it adds 5 s on top of the normal interval, but the
                // deadline is not extended. Every other status ends the pairing.
                when (error.status) {
                    410 -> {
                        message = "This code has already been used. Start again."
                        pairing = null
                        return@LaunchedEffect
                    }
                    // Rate limited: wait before polling again.
                    429 -> delay(5_000L)
                    else -> {
                        message = "TrackDrop sign-in is unavailable. Try again in a moment."
                        pairing = null
                        return@LaunchedEffect
                    }
                }
            } catch (error: Exception) {
                message = "The sign-in connection was interrupted. Start a new code or retry account restoration."
                pairing = null
                return@LaunchedEffect
            }
        }
        // This is reached only when the deadline passes without success or failure.
        pairing = null
        message = "This code expired. Start a new sign-in."
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Connect your TrackDrop account", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Sync your Cloudflare playlists, liked songs and saved TrackDrop data. Apple Music playback stays connected separately.", color = TrackDropCyan)
        message?.let { MessageCard(it) }
        pairing?.let { active ->
            val bitmap = remember(active.completeUri) {
                val matrix = QRCodeWriter().encode(active.completeUri, BarcodeFormat.QR_CODE, 320, 320)
                // Pixels are row-major: index 645 maps to x = 645 % 320 = 5, y = 645 / 320 = 2.
                Bitmap.createBitmap(IntArray(320 * 320) { index ->
                    if (matrix[index % 320, index / 320]) Color.BLACK else Color.WHITE
                }, 320, 320, Bitmap.Config.ARGB_8888).asImageBitmap()
            }
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Image(bitmap, contentDescription = "Scan to connect this TV to TrackDrop", modifier = Modifier.size(180.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(active.userCode, color = TrackDropYellow, fontSize = 34.sp, fontWeight = FontWeight.Black)
                    Text(active.verificationUri, fontSize = 15.sp)
                    // 125 seconds renders as "2:05"; padStart keeps the seconds two digits.
                    Text("Code expires in ${secondsLeft / 60}:${(secondsLeft % 60).toString().padStart(2, '0')}")
                    // Clearing `pairing` cancels the running polling effect.
                    TvAction("Cancel sign-in") { pairing = null; message = "Sign-in canceled on this TV." }
                }
            }
        } ?: TvAction(if (busy) "Requesting code…" else "Continue with Apple") {
            // The busy check ignores presses while a request is in flight, and finally always
            // clears busy, even after a failure.
            if (!busy) scope.launch {
                busy = true
                message = null
                try {
                    // Assigning a non-null pairing restarts the LaunchedEffect above, which begins
                    // polling.
                    pairing = container.accountRepository.startTvPairing()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    message = "TV account sign-in is not available on the server yet. Apple Music playback remains connected."
                } finally {
                    busy = false
                }
            }
        }
        // restore runs in the composition's scope, so it is cancelled if this screen leaves
        // composition.
        if (accountState is AccountState.Error) TvAction("Retry saved account session") { scope.launch { container.accountRepository.restore() } }
    }
}
