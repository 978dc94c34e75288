package com.apple.android.music.playback

import java.lang.ref.WeakReference

/**
 * Holds a listener weakly, so registering it does not keep it alive.
 */
class ListenerRef(listener: Any) {
    val reference = WeakReference(listener)
}
