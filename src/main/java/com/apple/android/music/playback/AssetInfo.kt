package com.apple.android.music.playback

/**
 * A playable asset (also named StreamInfo): its ids, flavor, quality, endpoint and asset type, and
 * where it is loaded from with the FairPlay key server and certificate URLs.
 */
open class AssetInfo(
    @JvmField val id: Long,
    @JvmField val storeId: Long,
    @JvmField val flavor: String,
    @JvmField val quality: Int,
    @JvmField val endpointType: Int,
    @JvmField val assetType: Int
) {
    @JvmField
    var url: String? = null

    @JvmField
    var keyServerUrl: String? = null

    @JvmField
    var keyCertUrl: String? = null

    @JvmField
    var keyServerProtocolType: String? = null

    @JvmField
    var keyUri: String? = null

    @JvmField
    var deviceInfo: String? = null

    @JvmField
    var clientGuid: String? = null

    /** The file name of the chosen playlist of a cached HLS asset. */
    @JvmField
    var assetName: String? = null

    /** Bytes of a downloaded file; 0 when unknown. */
    @JvmField
    var size: Long = 0

    @JvmField
    var miniSinf: ByteArray = EMPTY_MINI_SINF

    override fun toString(): String =
        "AssetInfo(id=$id, storeId=$storeId, flavor=$flavor, quality=$quality, endpointType=$endpointType, assetType=$assetType, url=$url)"

    companion object {
        @JvmField
        val EMPTY_MINI_SINF = ByteArray(0)
    }
}
