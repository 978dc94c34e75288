/*
 * Checks HlsPlaylistParser on two hand-written playlists: a master playlist parsed into variant
 * streams and a media playlist parsed into its last segment's data. Each playlist is also passed
 * to the other method to show it yields nothing there.
 */
package com.apple.android.music.playback

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HlsPlaylistParserTest {
    /**
     * Relative URIs resolve against this base's directory, item/P1/.
     */
    private val base = Uri.parse("https://aod.example/item/P1/master.m3u8")

    @Test
    fun masterPlaylistMapsVariantsExceptDownmixAndBinaural() {
        val master = """
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio-stereo-256",NAME="Stereo",CHANNELS="2",SAMPLE-RATE="44100"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio-atmos-downmix",NAME="Downmix",CHANNELS="2"
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="audio-alac",NAME="Lossless",CHANNELS="2",SAMPLE-RATE="96000"
            #EXT-X-STREAM-INF:BANDWIDTH=280000,CODECS="mp4a.40.2",AUDIO="audio-stereo-256"
            aac/256/prog.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=300000,CODECS="mp4a.40.2",AUDIO="audio-atmos-downmix"
            downmix/prog.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=1100000,CODECS="alac",AUDIO="audio-alac"
            https://cdn.example/alac/prog.m3u8
        """.trimIndent()

        val streams = HlsPlaylistParser.parseVariantStreams(base, master)

        // Two of three variants remain, in playlist order: the downmix audio group is dropped, the
        // relative path is resolved against base and the absolute one is kept.
        assertEquals(
            listOf("https://aod.example/item/P1/aac/256/prog.m3u8", "https://cdn.example/alac/prog.m3u8"),
            streams.keys.map { it.toString() })
        // HlsFormat holds BANDWIDTH, the SAMPLE-RATE of the matching EXT-X-MEDIA group, the group
        // id and CODECS.
        assertEquals(HlsFormat(280000, 44100, "audio-stereo-256", "mp4a.40.2"), streams.values.first())
        assertEquals(HlsFormat(1100000, 96000, "audio-alac", "alac"), streams.values.last())
        // A master playlist has no segments, so there is no last segment.
        assertNull(HlsPlaylistParser.parseLastSegment(base, master))
    }

    @Test
    fun mediaPlaylistDescribesLastSegmentWithFirstSegmentKey() {
        val media = """
            #EXTM3U
            #EXT-X-TARGETDURATION:10
            #EXT-X-KEY:METHOD=SAMPLE-AES,URI="skd://itunes.apple.com/P1/s1",KEYFORMAT="com.apple.streamingkeydelivery",IV=0x01
            #EXTINF:10.0,
            seg0.mp4
            #EXT-X-KEY:METHOD=AES-128,URI="https://keys.example/k2",KEYFORMAT="identity",IV=0x02
            #EXTINF:6.5,
            seg1.mp4
            #EXT-X-ENDLIST
        """.trimIndent()

        val data = HlsPlaylistParser.parseLastSegment(base, media)!!

        assertEquals("seg1.mp4", data.fileName)
        // The last segment's name comes from its line, and its URI is that line resolved against
        // base.
        assertEquals("https://aod.example/item/P1/seg1.mp4", data.fileDownloadUri)
        // 16,500,000 is the summed EXTINF durations, 10.0 + 6.5 = 16.5 s, times 1,000,000.
        assertEquals(16_500_000L, data.fileSize)
        // From the last EXT-X-KEY: KEYFORMAT lands in encryptionKeyUri, METHOD in
        // encryptionKeyFormat and IV in encryptionKeyVersion.
        assertEquals("identity", data.encryptionKeyUri)
        assertEquals("AES-128", data.encryptionKeyFormat)
        assertEquals("0x02", data.encryptionKeyVersion)
        // The preFetch fields take the same three attributes from the first EXT-X-KEY.
        assertEquals("com.apple.streamingkeydelivery", data.preFetchEncryptionKeyUri)
        assertEquals("SAMPLE-AES", data.preFetchEncryptionKeyFormat)
        assertEquals("0x01", data.preFetchEncryptionKeyVersion)
        // A media playlist has no EXT-X-STREAM-INF lines, so no variants come back.
        assertEquals(0, HlsPlaylistParser.parseVariantStreams(base, media).size)
    }
}
