package com.apple.android.music.playback

/**
 * A queue item the queue item manager has loaded (QueueItemManager.itemsById, by playback queue
 * id), with the sources it may play from, in order: FileAssetSource or StreamingAssetSource.
 */
class LoadedItem(@JvmField val sources: List<Any>)
