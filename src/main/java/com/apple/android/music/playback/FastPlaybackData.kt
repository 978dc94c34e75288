/*
 * Holds the cached playback details of one asset: a size, an asset URL and a miniSinf string. The
 * defaults -1 and empty mark a value as not yet known.
 */
package com.apple.android.music.playback

data class FastPlaybackData(
        var size: Long = -1,
        var assetUrl: String = "",
        var miniSinf: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FastPlaybackData) return false

        if (assetUrl != other.assetUrl) return false
        if (miniSinf != other.miniSinf) return false
        if (size != other.size) return false
        return true
    }

    /**
     * Combines the same three fields that equals compares, so equal objects always hash alike.
     */
    override fun hashCode(): Int {
        var result = assetUrl.hashCode()
        result = 31 * result + miniSinf.hashCode()
        result = 31 * result + size.hashCode()
        return result
    }

    override fun toString(): String {
        return "FastPlaybackData(assetUrl=$assetUrl, miniSinf=$miniSinf, size=$size)"
    }
}
