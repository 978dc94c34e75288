/*
 * Removes a window-focus listener from a view's tree observer when the Compose effect is disposed.
 */
package com.lanrovex.trackdrop.ui

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class TvVisualizerWindowFocusDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // A dead observer throws IllegalStateException when used, so it is skipped.
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        }
    }
}
