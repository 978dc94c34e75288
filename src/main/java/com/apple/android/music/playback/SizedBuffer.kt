package com.apple.android.music.playback

/** A window over the queue that holds at most capacity items. */
class SizedBuffer(@JvmField val capacity: Int)
