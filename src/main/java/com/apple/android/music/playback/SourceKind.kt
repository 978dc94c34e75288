package com.apple.android.music.playback

/**
 * Where a fetch source's items come from; value is what the parcel stores.
 */
enum class SourceKind(val value: Int) {
    LOCAL(0)
}
