/*
 * Draws one radio station row. invoke reads the station at index and shows a full-width TvAction
 * with its title. The click handler is a TvRadioStationAction. It is remembered per container and
 * station, so recompositions reuse it while both stay equal. The handler writes its messages into
 * the shared messageState.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection

class TvRadioStationItem(
    private val items: List<AppleMusicCollection>,
    private val container: AppContainer,
    private val messageState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items' bounds, or the lookup throws.
        val station = items[index]
        TvAction(
            station.title,
            Modifier.fillMaxWidth(),
            onClick = remember(container, station) { TvRadioStationAction(container, station, messageState) }
        )
    }
}
