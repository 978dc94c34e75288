package com.apple.android.music.playback

import java.util.Locale

/**
 * Utility methods for file names.
 */
object FileNameUtils {
    /**
     * Determines whether a given name has an extension of .m3u8.
     *
     * @param name The filename to check
     * @return true if the filename ends with .m3u8, false otherwise
     */
    fun isM3u8File(name: String): Boolean {
        // Lowercasing with Locale.ROOT lets ".M3U8" match as well and keeps the result free of
        // locale-specific case rules.
        return name.lowercase(Locale.ROOT).endsWith(".m3u8")
    }

    /**
     * Determines whether a given name has an extension of .nfo.
     *
     * @param name The filename to check
     * @return true if the filename ends with .nfo, false otherwise
     */
    fun isNfoFile(name: String): Boolean {
        return name.lowercase(Locale.ROOT).endsWith(".nfo")
    }
}
