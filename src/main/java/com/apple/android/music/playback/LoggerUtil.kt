/*
 * fromFormat copies a Format's audio fields into a LoggerUtil, and toString turns them into one
 * log line. formatToString also accepts null and prints "null".
 */
package com.apple.android.music.playback

/** The audio format of the playing item as it is logged and reported. */
class LoggerUtil {
    @JvmField var sampleRate = 0
    @JvmField var channelCount = 0
    @JvmField var codec: String? = null
    @JvmField var bitrate = 0
    @JvmField var bitDepth = 0
    @JvmField var encoding = 0

    override fun toString(): String =
        "codec=$codec sampleRate=$sampleRate channels=$channelCount bitrate=$bitrate bitDepth=$bitDepth encoding=$encoding"

    companion object {
        @JvmStatic
        fun fromFormat(format: Format): LoggerUtil {
            val info = LoggerUtil()
            info.sampleRate = format.sampleRate
            info.channelCount = format.channelCount
            // Strips the MIME prefix, so audio/mp4a-latm logs as mp4a-latm. A null MIME type
            // leaves codec null.
            info.codec = format.sampleMimeType?.replace("audio/", "")
            info.bitrate = format.bitrate
            info.encoding = format.pcmEncoding
            return info
        }

        @JvmStatic
        fun formatToString(format: Format?): String = if (format == null) "null" else fromFormat(format).toString()
    }
}
