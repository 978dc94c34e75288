package com.lanrovex.trackdrop.playback

data class StreamItem(val id: String, val title: String, val subtitle: String, val audio: String, val artwork: String?)
