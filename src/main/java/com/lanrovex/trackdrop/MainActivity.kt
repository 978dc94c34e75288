/*
 * Connects the activity's Compose UI, hardware media keys and lifecycle events to the shared
 * AppContainer held by TrackDropApplication. onKeyDown maps media keys to container playback
 * calls. onStop halts both streaming players and pauses playback. onResume starts the automatic
 * update check and resumes any pending installer.
 */
package com.lanrovex.trackdrop

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.lanrovex.trackdrop.ui.TrackDropApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent { TrackDropApp((application as TrackDropApplication).container) }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val container = (application as TrackDropApplication).container
        // Keys outside these six media codes get default handling. Media keys are always reported
        // as consumed, even when nothing below acts on them.
        if (event.keyCode !in setOf(
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STOP,
                KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            )
        ) {
            return super.onKeyDown(keyCode, event)
        }
        // Only the first press acts, so holding a key does not fire repeated toggles or skips. The
        // repeats are still swallowed.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return true

        when (event.keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> container.togglePlayback()
            KeyEvent.KEYCODE_MEDIA_PLAY -> container.playPlayback()
            KeyEvent.KEYCODE_MEDIA_PAUSE -> container.pausePlayback()
            KeyEvent.KEYCODE_MEDIA_STOP -> container.stopPlayback()
            // While the agent is active, next does nothing. Otherwise it jumps 30 s ahead in the
            // SoundCloud player, else in the podcast player, else moves the engine to the
            // following track.
            KeyEvent.KEYCODE_MEDIA_NEXT -> if (!container.agentActive) when {
                container.soundCloudActive -> container.soundCloudPlayer.skip(30_000)
                container.podcastActive -> container.podcastPlayer.skip(30_000)
                else -> container.playbackEngine.next()
            }

            // Mirrors next, but steps back 15 s in the streaming players.
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> if (!container.agentActive) when {
                container.soundCloudActive -> container.soundCloudPlayer.skip(-15_000)
                container.podcastActive -> container.podcastPlayer.skip(-15_000)
                else -> container.playbackEngine.previous()
            }
        }
        return true
    }

    override fun onStop() {
        val container = (application as TrackDropApplication).container
        container.podcastPlayer.stopForBackground()
        container.soundCloudPlayer.stopForBackground()
        container.pausePlayback()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        val appUpdates = (application as TrackDropApplication).container.appUpdates
        appUpdates.checkAutomatically()
        appUpdates.resumeInstaller(this)
    }
}
