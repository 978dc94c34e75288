/*
 * Checks that PlaybackJsonParser turns a catalog response body into a CatalogEntity whose
 * containersById map holds one ItemsResponse per top-level resource. A bare song becomes a
 * one-item response, and an album's embedded tracks become items tied to that album. It also
 * checks that an error body yields a CatalogError built from its first error only. Both tests feed
 * the JSON as a byte stream.
 */
package com.apple.android.music.playback

import android.app.Application

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackJsonParserTest {
    /**
     * Builds one song resource. Its artwork URL keeps the {w} and {h} placeholders for
     * getArtworkUrl to fill, and its contentRating of explicit should set isExplicitContent.
     */
    private fun song(id: String, name: String) = """
        {"id":"$id","type":"songs","attributes":{"name":"$name","artistName":"Artist","albumName":"Album",
         "durationInMillis":215000,"contentRating":"explicit",
         "artwork":{"url":"https://art.example/{w}x{h}bb.jpg","width":3000},
         "playParams":{"id":"$id","kind":"song"}}}"""

    @Test
    fun catalogAnswerGivesSongsAndAlbumTracks() {
        // One bare song (101) and one album (900) whose tracks relationship embeds two songs; each
        // top-level id becomes its own key in containersById.
        val body = """{"data":[${song("101", "First")},
            {"id":"900","type":"albums","attributes":{"name":"Album","playParams":{"id":"900","kind":"album"}},
             "relationships":{"artists":{"data":[]},"tracks":{"data":[${song("201", "One")},${song("202", "Two")}]}}}]}"""
        val entity = PlaybackJsonParser().parseData(body.byteInputStream()) as CatalogEntity
        val containers = entity.containersById!!

        val single = (containers["101"] as ItemsResponse).items
        assertEquals(1, single.size)
        val first = single[0]
        assertEquals(1, first.type)
        assertEquals("First", first.title)
        assertEquals("Artist", first.artistName)
        assertEquals("Album", first.albumTitle)
        assertEquals(215000L, first.duration)
        assertEquals("101", first.playbackStoreId)
        assertTrue(first.isExplicitContent)
        // Width and height of 600 replace {w} and {h}, turning {w}x{h}bb.jpg into 600x600bb.jpg.
        assertEquals("https://art.example/600x600bb.jpg", first.getArtworkUrl(600, 600))

        val tracks = (containers["900"] as ItemsResponse).items
        assertEquals(listOf("One", "Two"), tracks.map { it.title })
        // Both tracks carry container type 1 and container store id 900. Those values come from
        // the enclosing album, since the song JSON holds neither.
        assertEquals(listOf(1, 1), tracks.map { (it as StreamItem2).containerType })
        assertEquals(listOf("900", "900"), tracks.map { (it as StreamItem2).containerStoreId })
    }

    @Test
    fun errorAnswerGivesTheFirstError() {
        val body = """{"errors":[{"id":"x","code":"40300","title":"Forbidden","detail":"Invalid user token"},
            {"code":"50000","title":"Other","detail":"Ignored"}]}"""
        val error = PlaybackJsonParser().parseError(body.byteInputStream())
        // Only the first error counts: code 40300 with its title and detail maps to
        // ErrorType.INVALID_MUT, and the 50000 entry is dropped.
        assertEquals(CatalogError(ErrorType.INVALID_MUT, "Forbidden", "Invalid user token"), error)
    }
}
