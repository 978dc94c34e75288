package com.apple.android.music.playback

/**
 * The key server's answer: a status code ("0" for a key; "3063" subscription and "2002" token
 * problems), the key (CKC) and how long it may be kept offline.
 */
class KeyResponse(val statusCode: String?, val keyValue: String, val durationSeconds: Long)
