package com.lanrovex.trackdrop.ui

/**
 * Default content-type lambda for the playlist items in
 * [TvCloudPlaylistPicker]; every item gets a null content type.
 */
private object PlaylistItemNullContentType : (Any?) -> Nothing? {
    /**
     * Every item reports the same null type, so rows are treated alike.
     */
    override fun invoke(item: Any?): Nothing? = null
}
