/*
 * Serializable description of a radio station. Explicitness, provider name and Widevine encryption
 * are fixed at false, empty and false, yet equals, hashCode and toString still include them. As a
 * result, two stations are equal exactly when all six constructor values match.
 */
package com.apple.android.music.playback

import java.io.Serializable

class PlayerRadioStation(
    val id: String?,
    val title: String?,
    val url: String?,
    val imageUrl: String?,
    val isMediaKindVideo: Boolean,
    val isLiveRadio: Boolean
) : Serializable {
    /** A live station streams from its URL, or from its id's stream asset without one; other stations hand out tracks. */
    fun getStreamUrl(): String? = if (isLiveRadio) url ?: id else null

    val isExplicit: Boolean
        get() = false

    private val stationProviderName: String
        get() = ""

    /**
     * JvmName makes Java callers see hasWidevineEncryption() instead of
     * getHasWidevineEncryption().
     */
    @get:JvmName("hasWidevineEncryption")
    val hasWidevineEncryption: Boolean
        get() = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayerRadioStation) return false

        if (id != other.id) return false
        if (title != other.title) return false
        if (url != other.url) return false
        if (imageUrl != other.imageUrl) return false
        if (stationProviderName != other.stationProviderName) return false
        if (isExplicit != other.isExplicit) return false
        if (isMediaKindVideo != other.isMediaKindVideo) return false
        if (hasWidevineEncryption != other.hasWidevineEncryption) return false
        return isLiveRadio == other.isLiveRadio
    }

    /**
     * Combines the same fields as equals, in the same order, with a multiplier of 31; a null field
     * contributes 0.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + stationProviderName.hashCode()
        result = 31 * result + isExplicit.hashCode()
        result = 31 * result + isMediaKindVideo.hashCode()
        result = 31 * result + hasWidevineEncryption.hashCode()
        result = 31 * result + isLiveRadio.hashCode()
        return result
    }

    override fun toString(): String {
        return "PlayerRadioStation(id=$id, title=$title, url=$url, imageUrl=$imageUrl, stationProviderName=$stationProviderName, isExplicit=$isExplicit, isMediaKindVideo=$isMediaKindVideo, hasWidevineEncryption=$hasWidevineEncryption, isLiveRadio=$isLiveRadio)"
    }
}
