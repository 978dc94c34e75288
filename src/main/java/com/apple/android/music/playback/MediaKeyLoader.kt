/*
 * Resolves the decryption key for one asset described by metadata. getKey first obtains the
 * certificate text, either from fpsCert.nfo under files/foothill (for persistent loads with a
 * storeId) or from FairPlayKeyManager, and stores a fetched copy there when persistent. It then
 * decides whether the key is the prefetch key and picks an asset directory with getAssetDirectory.
 * Non-persistent loads, or persistent ones with no directory, request a key from the server.
 * Otherwise a stored key is read with PersistentKeyReader and accepted only when its metadata
 * equals this loader's metadata.
 */
package com.apple.android.music.playback

import android.content.Context
import com.apple.android.music.playback.player.MediaPlayerContext
import java.io.File
import java.io.IOException
import java.util.Locale

class MediaKeyLoader(
    @JvmField val context: Context,
    @JvmField val metadata: PersistentKeyMetadata,
    @JvmField val assetDirPath: String?,
    @JvmField val persistent: Boolean
) {
    /**
     * Must be set before getKey needs a certificate fetch or a server key, since both paths
     * dereference it with !!.
     */
    @JvmField
    var playerContext: MediaPlayerContext? = null

    @Throws(IOException::class)
    fun getKey(adamId: String): CacheEntry {
        // Only persistent loads have a certificate cache directory. Non-persistent loads fetch the
        // certificate on every call.
        val cacheDir: File? = if (persistent) {
            val dir = File(context.getFilesDir(), "foothill")
            ensureDirectory(if (dir.exists() || dir.mkdirs()) dir else null)
        } else {
            null
        }

        var certData = ""
        if (cacheDir != null && metadata.storeId != null) {
            val cert = File(cacheDir, "fpsCert.nfo")
            if (cert.exists()) {
                certData = cert.readText()
            }
        }
        // A certificate fetched from the key manager is written to fpsCert.nfo so that later
        // persistent calls can read it directly.
        if (certData.isEmpty()) {
            certData = (FairPlayKeyManager.getInstance() as FairPlayKeyManager)
                .fetchCertificateString(playerContext!!, metadata.keyCertUri ?: "") ?: ""
            if (certData.isEmpty()) {
                certData = ""
            } else if (cacheDir != null) {
                val file = File(cacheDir, "fpsCert.nfo")
                file.writeText(certData)
            }
        }
        // Without a certificate no key is requested: the result has a null key, false and 0.
        if (certData.isEmpty()) {
            val assetInfo = "getKey() ERROR invalid fpsCert adamId: $adamId"
            return CacheEntry(null, false, 0L)
        }
        // If prefetchKeyUri is set, the key is the prefetch key when that URI equals keyUri.
        // Otherwise a persistent loader compares keyUri with the one stored in the foothill
        // directory. A non-persistent loader gets no directory and compares keyUri with a fixed
        // skd URI.
        val isPreFetchKey = if (!metadata.prefetchKeyUri.isNullOrEmpty()) {
            metadata.prefetchKeyUri == metadata.keyUri
        } else {
            val assetDir = getAssetDirectory(true)
            if (assetDir != null) {
                val data = PersistentKeyReader.read(assetDir)
                val metadata = data.metadata
                val keyUri = metadata?.keyUri ?: ""
                keyUri == this.metadata.keyUri
            } else {
                "skd://itunes.apple.com/P000000000/s1/e1" == metadata.keyUri
            }
        }
        val keyInfo = "getKey() adamId: $adamId isPreFetchKey: $isPreFetchKey isPersistentKey: $persistent"
        // The prefetch key is looked up in the shared foothill directory, and any other key in the
        // asset's own directory.
        val firstVideoDataPath = getAssetDirectory(isPreFetchKey)
        var result: String? = ""
        var cacheEntry: CacheEntry
        if (!persistent || firstVideoDataPath == null) {
            val responseKey = (FairPlayKeyManager.getInstance() as FairPlayKeyManager).generateKeyResponse(
                adamId,
                metadata.keyUri,
                metadata.keyFormat,
                metadata.keyFormatVersion,
                metadata.keyServerUri ?: "",
                metadata.keyServerProtocolType ?: "standard",
                certData,
                playerContext!!
            )
            // With no usable response the key stays "" and sizeLimit is -1.
            if (responseKey != null && responseKey.cacheKey != null) {
                result = responseKey.cacheKey
            }
            cacheEntry = CacheEntry(
                result,
                false,
                responseKey?.sizeLimit ?: -1L
            )
        } else {
            val data = PersistentKeyReader.read(firstVideoDataPath)
            val metadata = data.metadata
            // A stored key counts only when the saved metadata equals this loader's metadata;
            // otherwise result stays "".
            if (metadata != null && metadata == this.metadata) {
                result = data.persistentKey ?: ""
            }
            val assetInfo =
                "getKey() adamId: $adamId isPreFetchKey: $isPreFetchKey decryptionKey: $result"
            // The second argument is true only when a stored key was found; for example, a saved
            // key "abc" gives CacheEntry("abc", true, -1).
            if (result!!.isEmpty()) {
                FairPlayKeyManager.getInstance()
                val assetInfo1 = "getKey() adamId: $adamId key = null offline = null"
                cacheEntry = CacheEntry(result, false, -1L)
            } else {
                FairPlayKeyManager.getInstance()
                cacheEntry = CacheEntry(result, true, -1L)
            }
        }
        return cacheEntry
    }

    /**
     * Returns the directory where asset data is stored. If necessary, it creates necessary subfolders and asset folder.
     */
    fun getAssetDirectory(preFetch: Boolean): File? {
        var assetDir: File? = null
        // Non-persistent loaders always get null.
        if (persistent) {
            assetDir = if (preFetch) {
                val directory = File(context.getFilesDir(), "foothill")
                ensureDirectory(if (directory.exists() || directory.mkdirs()) directory else null)
            } else {
                // An explicit assetDirPath gives assetDirPath/storeId. Otherwise the path is
                // cacheDir/playback_assets/hls/storeId; for example, storeId 123 gives
                // playback_assets/hls/123 under the cache directory.
                if (assetDirPath != null) {
                    ensureDirectory(File(assetDirPath, metadata.storeId))
                } else {
                    val directory = File(context.getCacheDir(), "playback_assets")
                    var assetsDirectory: File? =
                        if (directory.exists() || directory.mkdirs()) directory else null
                    // Ensure types directory
                    val type = "HLS"
                    val typeDir = File(assetsDirectory, type.lowercase(Locale.ROOT))
                    assetsDirectory = if (typeDir.exists() || typeDir.mkdirs()) typeDir else null
                    ensureDirectory(File(assetsDirectory, metadata.storeId))
                }
            }
        }
        return assetDir
    }

    /**
     * Creates directory recursively if one doesn't exist. Returns the same directory if it is not null and exists.
     */
    companion object {
        @JvmStatic
        fun ensureDirectory(directory: File?): File? {
            if (directory == null) {
                return null
            }
            return directory.takeIf {
                it.exists() || it.mkdirs()
            }
        }
    }
}
