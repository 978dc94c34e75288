/*
 * parse reads the whole stream once and wraps each asset object; the wrappers read fields on
 * demand, turning missing or empty strings into null.
 */
package com.apple.android.music.playback

import java.io.InputStream
import org.json.JSONObject

/**
 * Reads a play/assets answer: {"assets":[{"url","keyServerUrl","certificateUrl"}]}.
 */
class AssetJsonParser private constructor(private val assets: List<RadioStreamAssetRSP>) {
    fun getAssets(): List<RadioStreamAssetRSP>? = assets

    companion object {
        @JvmStatic
        fun parse(inputStream: InputStream): AssetJsonParser {
            val array = JSONObject(inputStream.bufferedReader().readText()).optJSONArray("assets")
            // array!! is only reached for a non-null array, since a null array gives size 0 and
            // the lambda never runs.
            return AssetJsonParser(List(array?.length() ?: 0) { RadioStreamAssetRSP(array!!.getJSONObject(it)) })
        }
    }
}

/** One stream asset of a live station. */
class RadioStreamAssetRSP(private val json: JSONObject) {
    fun getUrl(): String? = json.optString("url").ifEmpty { null }

    fun getKeyServerUrl(): String? = json.optString("keyServerUrl").ifEmpty { null }

    fun getCertUrl(): String? = json.optString("certificateUrl").ifEmpty { null }
}
