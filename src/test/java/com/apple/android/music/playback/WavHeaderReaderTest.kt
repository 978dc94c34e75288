/*
 * Checks WavHeaderReader.readWavHeader against RIFF files assembled byte by byte. One is a WAVE
 * file whose fmt chunk follows an unrelated LIST chunk, and the other is a RIFF of type AVI. The
 * bytes are written to a temporary file and read back through BaseDataSource and
 * DefaultExtractorInput, so the reader consumes them as an extractor stream.
 */
package com.apple.android.music.playback

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WavHeaderReaderTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lays out a chunk as its four-byte ASCII id, a little-endian 32-bit body size, then the body;
     * a LIST chunk with an 8-byte body is 16 bytes.
     */
    private fun chunk(id: String, body: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(id.toByteArray()).putInt(body.size).put(body).array()

    /**
     * The length that open returns is passed to DefaultExtractorInput together with the start
     * position 0.
     */
    private fun input(bytes: ByteArray): ExtractorInput {
        val file = File(folder.root, "audio.wav").apply { writeBytes(bytes) }
        val source = BaseDataSource()
        val length = source.open(DataSpec(Uri.fromFile(file), 0, 0, -1, null, 0))
        return DefaultExtractorInput(source, 0, length)
    }

    @Test
    fun readsFormatChunkAfterOtherChunks() {
        // Eighteen bytes: format 1, 2 channels, 48000 frames per second, byte rate 288000 (48000 ×
        // 6), and block alignment 6 (2 channels × 3 bytes at 24 bits). Then come 24 bits per
        // sample and a trailing 2-byte field of 0, which comes back as extraData.
        val fmt = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(1).putShort(2).putInt(48000).putInt(48000 * 6).putShort(6).putShort(24).putShort(0).array()
        val body = "WAVE".toByteArray() + chunk("LIST", "INFOISFT".toByteArray()) + chunk("fmt ", fmt) +
            chunk("data", ByteArray(600))
        // The RIFF size is the body length, 654 bytes: 4 for WAVE, 16 for LIST, 26 for fmt and 608
        // for data.
        val wav = chunk("RIFF", body)

        val header = WavHeaderReader.readWavHeader(input(wav))!!

        assertEquals(1, header.formatType)
        assertEquals(2, header.channelCount)
        assertEquals(48000, header.frameRate)
        assertEquals(6, header.blockAlignment)
        assertEquals(24, header.bitsPerSample)
        assertArrayEquals(byteArrayOf(0, 0), header.extraData)
    }

    @Test
    fun riffOfAnotherTypeIsNotWav() {
        // Same RIFF framing with type AVI, which must make the reader return null.
        assertNull(WavHeaderReader.readWavHeader(input(chunk("RIFF", "AVI ".toByteArray() + ByteArray(16)))))
    }
}
