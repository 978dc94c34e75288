package com.apple.android.music.playback

/**
 * The contents of persistentKey.nfo: the key metadata and the persistent key it belongs to.
 */
class PersistentKeyData(val metadata: PersistentKeyMetadata? = null, val persistentKey: String? = null)
