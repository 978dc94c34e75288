/*
 * Builds one CoroutineScope on the given dispatcher and exposes it as scope.
 */
package com.apple.android.music.playback

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

class PlaybackCoroutineScope(dispatcher: CoroutineDispatcher) {
    val scope = CoroutineScope(dispatcher)
}
