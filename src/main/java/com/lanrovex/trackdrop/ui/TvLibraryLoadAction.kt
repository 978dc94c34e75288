/*
 * Wraps a tvLibraryLoad call in a suspend function object that takes a CoroutineScope, so the
 * library-loading step can be passed around and launched as a value.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.CoroutineScope

internal class TvLibraryLoadAction(
    private val choice: MutableState<String>,
    private val selected: MutableState<AppleMusicCollection?>,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val next: MutableState<String?>,
    private val container: AppContainer,
    private val songs: MutableState<List<AppleMusicSong>>,
    private val collections: MutableState<List<AppleMusicCollection>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused. The seven state holders and the container are forwarded in
     * constructor order, followed by a fixed true.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        tvLibraryLoad(
            choice,
            selected,
            loading,
            message,
            next,
            container,
            songs,
            collections,
            true,
        )
    }
}
