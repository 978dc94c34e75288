/*
 * Keeps miniSinf strings, asset URLs and sizes in nested concurrent maps, and backs miniSinf and
 * size with small files in a playback_fast folder under the cache directory. setPlayerContext must
 * run first: until it sets the player and the cache directory, the getters return empty results.
 * getFastPlaybackData takes miniSinf and size from memory, reads the disk file for whichever is
 * missing, then adds the asset URL from memory only. invalidate clears all three maps and deletes
 * the files for one id. The lookups and invalidate lock on the object itself.
 */
package com.apple.android.music.playback

import android.util.AtomicFile
import com.apple.android.music.playback.player.MediaPlayerContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object PlaybackFastCache {
    /**
     * Keyed first by id, then by flavor; assetUrls and sizes use the same layout.
     */
    private val miniSinfs = ConcurrentHashMap<String, ConcurrentMap<String, String>>()

    private val assetUrls = ConcurrentHashMap<String, ConcurrentMap<String, String>>()

    private val sizes = ConcurrentHashMap<String, ConcurrentMap<String, Long>>()

    private var player: MediaPlayerContext? = null

    private var cacheDir: File? = null

    fun setPlayerContext(playerContext: MediaPlayerContext) {
        synchronized(this) {
            this.player = playerContext
            // Only the first context sets cacheDir, so later contexts replace the player but keep
            // the directory.
            if (cacheDir == null) {
                cacheDir = playerContext.context.cacheDir
            }
        }
    }

    fun getFastPlaybackData(id: String, flavor: String): FastPlaybackData {
        synchronized(this) {
            if (player == null || cacheDir == null) {
                return FastPlaybackData()
            }
            val fastData = FastPlaybackData()
            if (miniSinfs.containsKey(id)) {
                if (miniSinfs[id]!!.containsKey(flavor))
                    fastData.miniSinf = miniSinfs[id]!![flavor]!!
            }
            if (sizes.containsKey(id)) {
                if (sizes[id]!!.containsKey(flavor))
                    fastData.size = sizes[id]!![flavor]!!
            }
            // An empty miniSinf or a size of zero or less counts as missing. For example, if
            // memory holds a miniSinf but no size, the file is still read and only its size is
            // taken.
            if (fastData.miniSinf.isEmpty() || fastData.size <= 0) {
                val diskData = loadFastPlaybackData(id, flavor)
                if (fastData.miniSinf.isEmpty())
                    fastData.miniSinf = diskData.miniSinf
                if (fastData.size <= 0)
                    fastData.size = diskData.size
            }
            // the asset URL always comes from assetUrls
            val assetUrlFetched = getAssetUrl(id, flavor)
            if (assetUrlFetched.isNotEmpty())
                fastData.assetUrl = assetUrlFetched
            return fastData
        }
    }

    fun getAssetUrl(id: String, flavor: String): String {
        synchronized(this) {
            if (player == null || cacheDir == null) {
                return ""
            }

            return assetUrls[id]?.get(flavor) ?: ""
        }
    }

    /** Drops what is held for a store id, in memory and on disk, so its asset is looked up afresh. */
    fun invalidate(id: Long) {
        synchronized(this) {
            val key = id.toString()
            miniSinfs.remove(key)
            assetUrls.remove(key)
            sizes.remove(key)
            // If cacheDir is unset, this returns after the maps are cleared without touching disk.
            // Matching on the id plus an underscore keeps id 4 from deleting the files of id 42.
            File(cacheDir ?: return, "playback_fast").listFiles { _, name -> name.startsWith(key + "_") }?.forEach { it.delete() }
        }
    }

    /**
     * Not synchronized itself; inside getFastPlaybackData it runs under the object lock. Returns
     * defaults when the file is absent, and deletes the file when it cannot be read or
     * deserialized.
     */
    fun loadFastPlaybackData(adamId: String, idKey: String): FastPlaybackData {
        val returnResults = FastPlaybackData()
        var ois: ObjectInputStream? = null
        var fileName: java.io.File? = null
        // load the cache file for this id and flavor
        val storageDir: java.io.File? = cacheDir?.let {
            val f = java.io.File(it, "playback_fast")
            // Creates the folder if it is absent; a failed mkdirs yields null and leads to the
            // error report below.
            if (!f.exists() && !f.mkdirs())
                null
            else f
        }
        if (storageDir == null || !storageDir.canRead()) {
            val e =
                FileNotFoundException("Invalid directory for loading playback-fast storage - ${cacheDir?.absolutePath}")
            ErrorReporter.report(e)
            return returnResults
        }
        try {
            // Files are named adamId_idKey.minisinf, the pattern that invalidate matches by
            // prefix.
            val fileNameStr = "${adamId}_${idKey}.minisinf"
            fileName = java.io.File(storageDir, fileNameStr)
            if (!fileName.exists()) {
                return returnResults
            }
            val file = AtomicFile(fileName)
            val input = file.openRead()
            // A corrupt header fails the wrapper, which then cannot close the file stream.
            ois = try { ObjectInputStream(input) } catch (ex: IOException) { input.close(); throw ex }
            // The file holds a serialized String followed by a long, which must be read in that
            // order.
            returnResults.miniSinf = ois.readObject() as String
            returnResults.size = ois.readLong()
        } catch (ex: IOException) {
            // Deleting the unreadable file means the next load finds nothing and returns defaults
            // instead of failing again.
            fileName?.delete()
        } catch (ex: ClassNotFoundException) {
            fileName?.delete()
        } finally {
            try {
                ois?.close()
            } catch (ex: IOException) {
                // a failed close is ignored
            }
        }
        return returnResults
    }
}
