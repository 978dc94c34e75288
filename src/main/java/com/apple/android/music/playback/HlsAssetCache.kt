/*
 * Manages an on-disk cache of HLS assets under the player cache directory at
 * "hls/<playbackStoreId>". Each cached file can have a sibling ".nfo" file that lists downloaded
 * byte ranges as "start:end" lines. isRangeCached reads those lines, merges them and writes the
 * merged ranges back, then decides whether the requested span is present. getAssetName combines
 * the device's Dolby support, the Atmos setting and the audio-quality code. It passes them with
 * readAssetManifest's variant map into selectManifest, which returns the file name of a fully
 * cached variant playlist. Most file-changing paths synchronize on the instance, and the listener
 * receives store and remove notices.
 */
package com.apple.android.music.playback

import android.net.Uri
import com.apple.android.music.playback.player.MediaPlayerContext
import com.apple.android.music.util.AudioDeviceCapabilities
import java.io.File
import kotlin.math.max
import kotlin.math.min

class HlsAssetCache (
    val playerContext: MediaPlayerContext
){
    /**
     * Receives storeFile on each cache-hit check and removeEntry for deleted mp4 files; calls are
     * skipped while it is null.
     */
    @JvmField
    var listener: CacheListener? = null

    @Volatile
    var closed = false

    companion object {
        /**
         * Only the name suffix matters, compared case-insensitively.
         */
        private fun isMp4File(dir: File, name: String): Boolean {
            return name.lowercase().endsWith(".mp4")
        }

        /**
         * Any file other than an .nfo or .m3u8 counts as cacheable; evictAsset uses this to decide
         * whether the directory still holds media.
         */
        private fun isCacheableFile(dir: File, name: String): Boolean {
            return !FileNameUtils.isNfoFile(name) && !FileNameUtils.isM3u8File(name)
        }

        /**
         * Returns null when the URI has no path or the file is missing; otherwise the whole file
         * is read and parsed for its last segment.
         */
        fun readPlaylist(playlistUri: Uri): HlsPlaylistData? {
            playlistUri.path?.let {
                if (!File(it).exists()) return null

                val playlist = File(it).readText()
                return HlsPlaylistParser.parseLastSegment(playlistUri, playlist)
            }
            return null
        }

        // Diagnostic messages are built but not emitted.
        private fun notifyListener(action: String, extra: String) {
        }

        /**
         * Skips lines without exactly one colon or with a non-numeric part. The merged list is
         * written back, so the file is compacted on every read; for example, lines "100:200" and
         * "0:150" become "0:200".
         */
        fun loadByteRanges(file: File): List<Pair<Long, Long>> {
            if (!file.exists() || file.length() == 0L) return emptyList()

            val byteRangeStr = file.readLines()
            val rangeList = mutableListOf<Pair<Long, Long>>()
            for (rangeStr in byteRangeStr) {
                val ranges = rangeStr.split(":")
                if(ranges.size == 2){
                    val startByte = ranges[0].toLongOrNull()
                    val endByte = ranges[1].toLongOrNull()
                    if (startByte == null || endByte == null) {
                        notifyListener("getByteRangesFromInfo()", " startByte = $startByte, endByte = $endByte")
                        continue
                    }
                    val range = Pair(startByte, endByte)
                    rangeList.add(range)
                }
            }
            notifyListener("getByteRangesFromInfo()", " before rangeList = $rangeList")
            val mergedRangeList = mergeByteRanges(rangeList)
            val rangeListString = mutableListOf<String>()
            for (range in mergedRangeList) {
                rangeListString.add("${range.first}:${range.second}")
            }
            notifyListener("getByteRangesFromInfo()", " after rangeList = $mergedRangeList")
            file.writeText(rangeListString.joinToString(System.lineSeparator()))
            return mergedRangeList.toList()
        }

        /**
         * Ranges are sorted by start, then end. A range that overlaps or meets the previous end
         * joins it, while 0:200 and 201:300 stay separate. Once the last merged range ends at -1,
         * the remaining ranges are dropped: [(0,-1),(5,10)] returns [(0,-1)].
         */
        private fun mergeByteRanges(byteRangeList: List<Pair<Long, Long>>): List<Pair<Long, Long>> {
            val sortedList = byteRangeList.sortedWith(compareBy(Pair<Long, Long>::first, Pair<Long, Long>::second))
            val mergedList = mutableListOf<Pair<Long, Long>>()

            for (range in sortedList) {
                if (mergedList.isEmpty()) {
                    mergedList.add(range)
                } else {
                    val lastRange = mergedList.last()
                    if(lastRange.second == -1L){
                        return mergedList.toList()
                    }
                    if (lastRange.second >= range.first) {
                        mergedList[mergedList.size - 1] = Pair(min(lastRange.first, range.first), max(lastRange.second, range.second))
                    } else {
                        mergedList.add(range)
                    }
                }
            }

            return mergedList.toList()
        }
    }

    /**
     * The .nfo is deleted first, and the asset file only when the .nfo is absent or was deleted,
     * so no range list stays behind without its data.
     */
    fun evictAsset(assetFile: File) {
        synchronized(this) {
            notifyListener("evict::asset file- ", assetFile.toString())

            val infoFileName = assetFile.name + ".nfo"
            val infoFile = File(assetFile.parent, infoFileName)
            notifyListener("evict::delete info file - ", infoFile.toString())
            if (!infoFile.exists() || infoFile.delete()) {
                notifyListener("evict::delete file - ", assetFile.toString())

                var canDelete : Boolean = assetFile.delete()
                if (!canDelete) {
                    notifyListener("evict::Failed to delete file - ", assetFile.toString())
                }
            } else {
                notifyListener("evict::Failed to delete info file - ", infoFile.toString())
            }

            val assetParentDir = assetFile.parentFile ?: return
            // A null listing, as well as an empty one, leads to removing the whole directory,
            // including any leftover .nfo and playlist files.
            val files: Array<File>? = assetParentDir.listFiles { dir, fileName -> isCacheableFile(dir, fileName) }
            if (files == null || files.isEmpty()) {

                notifyListener("evict::delete directory - ", assetParentDir.toString())

                val fileRes :Boolean = assetParentDir.deleteRecursively()

                notifyListener("evict::delete directory - ", assetParentDir.toString() + " result = " + fileRes)
            }
        }
    }

    /**
     * Returns null unless the stored asset data is complete. The manifest URI's last segment is
     * resolved inside the asset directory and parsed into a map from variant playlist URI to
     * format, in the parsed order.
     */
    fun readAssetManifest(playbackStoreId: Long): LinkedHashMap<Uri, HlsFormat>? {
        val assetData = getAssetData(playbackStoreId)
        if (!assetData.isComplete) return null

        val uri: Uri = Uri.parse(assetData.manifest)
        val manifestLastSegment = uri.getLastPathSegment() ?: return null

        val manifestFile = getAssetFile(playbackStoreId, manifestLastSegment) ?: return null

        val uriFrame = Uri.fromFile(manifestFile)

        return HlsPlaylistParser.parseVariantStreams(uriFrame, manifestFile.readText())
    }

    fun selectManifest(playbackStoreId: Long, playlistManifestMap: LinkedHashMap<Uri, HlsFormat>?, variantIndex: Int, isAtmos: Boolean): String? {
        notifyListener("getPlaylistManifest: ", "variantIndex = $variantIndex")

        var selectedPlaylist: Uri? = null
        // Picks the highest-bitrate "ec-3" variant, and returns it only when its whole playlist
        // file is cached.
        if (isAtmos) {
            val dolbyAtmosMap : LinkedHashMap<Uri, HlsFormat> = linkedMapOf()
            playlistManifestMap!!.forEach {
                if (it.value.codecs == "ec-3" ) {
                    dolbyAtmosMap[it.key] = it.value
                }
            }
            selectedPlaylist = dolbyAtmosMap.maxByOrNull { it.value.bitrate }?.key
        }

        if (selectedPlaylist != null) {
            val atmosPlaylistData = readPlaylist(selectedPlaylist)
            if (atmosPlaylistData != null && isRangeCached(playbackStoreId, atmosPlaylistData.fileName, 0, atmosPlaylistData.fileSize)) {
                return selectedPlaylist.getLastPathSegment()
            }
        }

        // find the cached manifest matching the requested quality
        for (entry in playlistManifestMap!!) {
            // The loop never breaks, so the last matching cached entry in map order wins. ALAC
            // matches quality 2 or 3 at or below 48 kHz, and only quality 3 above 48 kHz;
            // "mp4a.40.2" at 256,000 bps or more matches only quality 1.
            val playlistUri: Uri = entry.key
            val hlsFormat: HlsFormat = entry.value
            val playlistData = readPlaylist(playlistUri)
            val isCached = playlistData != null && isRangeCached(playbackStoreId, playlistData.fileName, 0, playlistData.fileSize)
            if (isCached) {
                if ((variantIndex == 2 || variantIndex == 3) && "alac" == hlsFormat.codecs) {
                    if (hlsFormat.sampleRate > 48000) {
                        if (variantIndex == 3) {
                            selectedPlaylist = playlistUri
                        }
                    } else if (variantIndex <= 3) {
                        selectedPlaylist = playlistUri
                    }
                } else if ("mp4a.40.2" == hlsFormat.codecs
                    && hlsFormat.bitrate >= 256_000 && variantIndex == 1
                ) {
                    selectedPlaylist = playlistUri
                }
            }
        }

        return selectedPlaylist?.lastPathSegment
    }

    /**
     * Atmos is considered only when the device reports Dolby Digital Plus and the setting is
     * ALWAYS_ON or AUTOMATIC, ignoring case.
     */
    fun getAssetName(playbackStoreId: Long): String? {
        synchronized(this) {
            var isAtmos = false
            val isDolbyAvailable = AudioDeviceCapabilities.isDolbyDigitalPlusAvailable()
            notifyListener("Device is DolbyAtmos Capable: ", isDolbyAvailable.toString())
            if(isDolbyAvailable) {
                val atmosSetting = playerContext.getDolbyAtmosState()
                notifyListener("Setting for DolbyAtmos state: ", atmosSetting.toString())
                isAtmos = ("ALWAYS_ON".equals(atmosSetting, true)
                        || "AUTOMATIC".equals(atmosSetting, true))
            }
            val variantIndex =  playerContext.getAudioQualityCode(true)
            val playlistManifestMap = readAssetManifest(playbackStoreId)
            if (playlistManifestMap != null) {
                val rval = selectManifest(playbackStoreId, playlistManifestMap, variantIndex, isAtmos)
                notifyListener("getAssetName()", " playbackStoreId: $playbackStoreId selectedManifest: $rval")
                return rval
            }
        }
        return null
    }

    fun getAssetData(playbackStoreId: Long): MediaHlsAssetData {
        synchronized(this) {
            notifyListener("getAssetData()", " playbackStoreId: $playbackStoreId")
            // An unavailable cache directory yields the empty asset data instead of null.
            val assetDir = getAssetDirectory(playbackStoreId) ?: return HlsAssetDeserializer.getEmptyAssetData()
            return MediaHlsAssetData.FACTORY.deserialize(assetDir)
        }
    }

    fun deleteAsset(
        playbackStoreId: Long
    ): Boolean {
        synchronized(this) {
            // Returns false only when there is no cache directory; an asset directory that is
            // missing counts as success.
            val assetDir = getAssetDirectory(playbackStoreId) ?: return false
            if (!assetDir.exists() || !assetDir.isDirectory) return true

            assetDir.listFiles { dir, fileName -> isMp4File(dir, fileName) }?.let {
                // The listener hears about each mp4 before the directory is removed.
                for (file in it) listener?.removeEntry(file.path)
            }

            return assetDir.deleteRecursively()
        }
    }

    fun getAssetDirectory(playbackStoreId: Long): File? {
        val assetPath = "HLS".lowercase() + File.separator + playbackStoreId
        // Null when the player context reports no cache directory.
        return playerContext.getPlayerCacheDir()?.let { File(it, assetPath) }
    }

    fun getAssetFile(playbackStoreId: Long, assetName: String): File? {
        return getAssetDirectory(playbackStoreId)?.let { File(it, assetName) }
    }

    @Synchronized
    fun isRangeCached(playbackStoreId: Long, fileName: String, startByte: Long, endByte: Long): Boolean {
        val assetFile = getAssetFile(playbackStoreId, fileName) ?: return false
        if (!assetFile.exists() || assetFile.length() <= 0) return false

        // Touch the asset so its modification time reflects the latest access
        assetFile.setLastModified(System.currentTimeMillis())
        listener?.storeFile(assetFile, assetFile.path)

        // A file shorter than endByte fails here without reading its .nfo.
        if (assetFile.length() < endByte) return false

        val byteRangeFileName = "$fileName.nfo"
        val byteRangeFile = getAssetFile(playbackStoreId, byteRangeFileName) ?: return false

        val byteRanges = loadByteRanges(byteRangeFile)
        if (byteRanges.isEmpty()) return false
        // An open-ended first range marks the whole file as present. Otherwise one range must
        // cover both ends; for example, ranges [(0,5000)] cover 0..4000.
        if (byteRanges[0].second == -1L) return true

        for (byteRange in byteRanges) {
            if (byteRange.first > startByte || byteRange.second < endByte) continue

            return true
        }

        return false
    }

    fun releaseIfClosed() {
        synchronized(this) {
            if (!closed) {
                val cacheDirName = "HLS".lowercase()
                val canceledAssetDirs = ArrayList<File>()
            }
        }
    }

    @Synchronized
    fun setListener(listener: CacheListener) {
        this.listener = listener
    }
}
