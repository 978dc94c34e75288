/*
 * Wraps a window callback and forwards every call except key dispatch, where confirm keys are
 * caught to set a shared Compose state that shows the controls.
 */
package com.lanrovex.trackdrop.ui

import android.view.KeyEvent
import android.view.Window
import androidx.compose.runtime.MutableState

internal class TvVisualizerWindowCallback(
    private val original: Window.Callback,
    private val controlsVisible: MutableState<Boolean>,
) : Window.Callback by original {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Confirm keys are consumed here and reveal the controls on release.
        return when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            -> {
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                    controlsVisible.value = true
                }
                // Returns true for both down and up, so the wrapped callback never receives these
                // keys.
                true
            }
            else -> original.dispatchKeyEvent(event)
        }
    }
}
