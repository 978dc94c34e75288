package com.apple.android.music.playback

/** The playback core as its listeners see it: the source passed in every listener callback. */
interface PlaybackEngine
