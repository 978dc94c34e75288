package com.apple.android.music.playback

/** A source that streams an HLS playlist from url; id is the stream's asset id. */
class StreamingAssetSource(@JvmField val url: String?, @JvmField val id: String?)
