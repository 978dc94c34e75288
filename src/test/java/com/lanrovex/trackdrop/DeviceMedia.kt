package com.lanrovex.trackdrop

import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The TV's media player: Robolectric's MediaPlayer plays any stream the app hands it, as long as the stream lasts. Its
 * length is read from the WAV header that the URL serves; a stream that can't be opened fails in setDataSource.
 */
object DeviceMedia {
    fun install() = ShadowMediaPlayer.setMediaInfoProvider { source -> ShadowMediaPlayer.MediaInfo(durationMs(url(source)), 0) }

    private fun url(source: DataSource): String =
        DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String

    private fun durationMs(url: String): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            DataInputStream(connection.inputStream.buffered()).use { input ->
                fun bytes(count: Int) = ByteArray(count).also(input::readFully)
                val riff = String(bytes(12), Charsets.US_ASCII)
                require(riff.startsWith("RIFF") && riff.endsWith("WAVE")) { "Not a WAV stream: $url" }
                var byteRate = 0
                while (true) {
                    val chunk = ByteBuffer.wrap(bytes(8)).order(ByteOrder.LITTLE_ENDIAN)
                    val id = String(chunk.array(), 0, 4, Charsets.US_ASCII)
                    val size = chunk.getInt(4)
                    if (id == "data") return (size * 1000L / byteRate).toInt()
                    val body = bytes(size)
                    if (id == "fmt ") byteRate = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt(8)
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
