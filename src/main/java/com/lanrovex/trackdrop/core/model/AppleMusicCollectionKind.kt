/*
 * Lists collection kinds, each holding its lowercase plural string in apiPath.
 */
package com.lanrovex.trackdrop.core.model

enum class AppleMusicCollectionKind(val apiPath: String) {
    ALBUM("albums"),
    PLAYLIST("playlists"),
    ARTIST("artists"),
    STATION("stations")
}
