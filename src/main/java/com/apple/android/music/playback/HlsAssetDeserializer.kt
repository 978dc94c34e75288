package com.apple.android.music.playback

import android.net.Uri
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Reads asset info, asset.nfo, from an asset cache directory
 */
class HlsAssetDeserializer {
    /**
     * Reads asset.nfo file and creates MediaHlsAssetData object
     */
    fun parseAssetData(assetDataFile: File, cacheDir: File): MediaHlsAssetData {
        // Any failure leaves EMPTY as the result. A CancellationException is rethrown afterwards
        // so cancellation still propagates.
        var hlsAssetData = MediaHlsAssetData.EMPTY
        try {
            val contents = assetDataFile.readText()
            // Holds the same monitor as deserialize, so parsing and the manifest check never
            // overlap for one instance.
            synchronized(this) {
                hlsAssetData =
                    Gson().fromJson(contents, MediaHlsAssetData::class.java)
                // Incomplete data is returned as EMPTY without checking the manifest.
                if (!hlsAssetData.isComplete) {
                    return MediaHlsAssetData.EMPTY
                }
                val uri = Uri.parse(hlsAssetData.manifest)
                val schemeMessage = "deserializeHlsAssetData() manifest uri scheme: " + uri.scheme
                //Verify the file exists for hlsAssetData.manifest
                if (uri.scheme == "file" &&
                    File(uri.path).exists() === false
                ) {
                    // A file manifest that no longer exists invalidates the whole cache directory.
                    // The directory is deleted, and the thrown exception is caught below, giving
                    // EMPTY.
                    val deleteSuccessful = cacheDir.deleteRecursively()
                    val errorMessage =
                        "deserializeHlsAssetData() ERROR manifest doesn't exist " + hlsAssetData.manifest + ", cacheDir: " + cacheDir.absolutePath + ", deleteSuccessful: " + deleteSuccessful
                    throw RuntimeException("Invalid cache asset " + cacheDir.absolutePath)
                }
            }
        } catch (e: Exception) {
            val message = "deserializeHlsAssetData() " + e.message
            hlsAssetData = MediaHlsAssetData.EMPTY
            if (e is CancellationException) {
                throw (e)
            }
        }
        return hlsAssetData
    }

    /**
     * Looks under asset cache dir for asset.nfo file and parses that to generate MediaHlsAssetData object
     *
     * @param cacheDir: cache directory to find asset info
     * @return MediaHlsAssetData if parsing was successful, otherwise MediaHlsAssetData EMPTY
     */
    @Synchronized
    fun deserialize(cacheDir: File): MediaHlsAssetData {
        val calledMessage = "deserializing() called with: cacheDir = $cacheDir"
        val assetInfoFile = File(cacheDir, "asset.nfo")
        // Without asset.nfo nothing is parsed and the cache directory is left untouched.
        if (assetInfoFile.exists() === false) {
            val missingMessage = "deserializing() MediaHlsAssetData is not available " + assetInfoFile.absolutePath
            return MediaHlsAssetData.EMPTY
        }
        val existsMessage = "deserializing() file exists! assetInfoFile: " + assetInfoFile.absolutePath
        val hlsAssetData =
            parseAssetData(assetInfoFile, cacheDir)
        val resultMessage = "deserializing() hlsAssetData: $hlsAssetData"
        return hlsAssetData
    }

    companion object {
        /**
         * Returns EMPTY static instance of MediaHlsAssetData object
         */
        @JvmStatic
        fun getEmptyAssetData(): MediaHlsAssetData {
            return MediaHlsAssetData.EMPTY
        }
    }
}
