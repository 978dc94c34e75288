package com.lanrovex.trackdrop.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class TvVisualizerWindowCallbackRestorer(
    private val handler: TvVisualizerWindowCallback?,
    private val window: Window?,
    private val original: Window.Callback?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null handler means nothing was installed, so the window is left alone.
        if (handler == null) return
        // Only restore if no one else has replaced our callback since.
        if (window?.callback === handler) {
            // Window is non-null here because handler is non-null and matched.
            window.callback = original
        }
    }
}
