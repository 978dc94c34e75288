/*
 * Compose disposal result that calls the container's endAgent when the effect leaves composition.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lanrovex.trackdrop.AppContainer

internal class TvAgentDisposeEffect(private val container: AppContainer) : DisposableEffectResult {
    override fun dispose() {
        container.endAgent()
    }
}
