package com.apple.android.music.playback

/** Source codes of asset types, as error reports name them. */
object AssetSourceTypes {
    /**
     * Asset type 2 (a downloaded file) is code 1 and each later type follows in turn, so the HLS
     * types 7 and 8 are codes 6 and 7.
     */
    @JvmStatic
    fun toCode(assetType: Int): Int = assetType - 1
}
