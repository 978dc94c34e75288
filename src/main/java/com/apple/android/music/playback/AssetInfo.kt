package com.apple.android.music.playback

import com.google.gson.Gson
import java.io.InputStream

/**
 * A playable asset (also named StreamInfo): its ids, flavor, quality, endpoint and asset type, and
 * where it is loaded from with the FairPlay key server and certificate URLs.
 */
open class AssetInfo(
    @JvmField var id: Long,
    @JvmField var storeId: Long,
    @JvmField var flavor: String,
    @JvmField var quality: Int,
    @JvmField var endpointType: Int,
    @JvmField var assetType: Int
) {
    @JvmField
    var url: String? = null

    @JvmField
    var keyServerUrl: String = ""

    @JvmField
    var keyCertUrl: String = ""

    @JvmField
    var keyServerProtocolType: String = ""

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

    constructor() : this(0L, 0L, "", 0, 0, 0)

    /** Fills this info from a downloaded asset's .nfo file (JSON); the stream is closed. */
    fun readFrom(input: InputStream) {
        val read = input.bufferedReader().use { Gson().fromJson(it, AssetInfo::class.java) } ?: return
        id = read.id
        storeId = read.storeId
        flavor = read.flavor
        quality = read.quality
        endpointType = read.endpointType
        assetType = read.assetType
        url = read.url
        keyServerUrl = read.keyServerUrl
        keyCertUrl = read.keyCertUrl
        keyServerProtocolType = read.keyServerProtocolType
        size = read.size
    }

    override fun toString(): String =
        "AssetInfo(id=$id, storeId=$storeId, flavor=$flavor, quality=$quality, endpointType=$endpointType, assetType=$assetType, url=$url)"

    companion object {
        @JvmField
        val EMPTY_MINI_SINF = ByteArray(0)
    }
}
