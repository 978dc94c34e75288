package com.apple.android.music.playback

/**
 * One entry of a catalog answer: a container's id (or a single item's) and the items it holds.
 */
class ItemsResponse(val id: String?, val items: List<StreamItem2>)
