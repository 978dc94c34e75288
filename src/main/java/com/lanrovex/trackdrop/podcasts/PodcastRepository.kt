/*
 * Loads podcast shows and episodes from a stats JSON service, falling back to the iTunes search
 * API or the show's RSS feed when that call or its parsing throws. Only the primary path is inside
 * runCatching, so exceptions from a fallback reach the caller. The RSS path runs on the IO
 * dispatcher and walks the feed one pull-parser event at a time through ByteCountingInputStream.
 */
package com.lanrovex.trackdrop.podcasts

import android.util.Xml
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

class PodcastRepository(private val http: JsonHttpClient = JsonHttpClient()) {
    // Falls back to the iTunes search API when the stats worker request fails.
    suspend fun search(term: String): List<PodcastShow> = runCatching {
        // A blank term asks for the top list instead, so "" becomes top?limit=20.
        val request = if (term.isBlank()) "top?limit=20" else "search?q=${term.encoded()}&limit=20"
        val json = http.request("https://podcast-stats.example/api/v1/podcasts/$request")
        // An entry missing id or title makes getString throw, sending the whole search to iTunes.
        json.optJSONArray("shows")?.objects()?.map { item ->
            PodcastShow(item.getString("id"), item.getString("title"), item.optString("publisher"), item.optString("feed_url"), item.optString("artwork_url"))
        }.orEmpty()
    }.getOrElse {
        val url = "https://itunes.apple.com/search?media=podcast&entity=podcast&country=US&limit=20&term=${term.ifBlank { "top podcasts" }.encoded()}"
        val json = http.request(url)
        // Results without a feedUrl are dropped here, while the stats path keeps shows whose
        // feed_url is empty.
        json.optJSONArray("results")?.objects()?.filter { it.optString("feedUrl").isNotBlank() }?.map { item ->
            PodcastShow(item.getString("collectionId"), item.optString("collectionName"), item.optString("artistName"), item.optString("feedUrl"), item.optString("artworkUrl600"))
        }.orEmpty()
    }

    // Falls back to reading the show's RSS feed directly when the stats worker request fails.
    suspend fun episodes(show: PodcastShow): List<PodcastEpisode> {
        val query = "title=${show.title.encoded()}&publisher=${show.publisher.encoded()}&feed_url=${show.feed.orEmpty().encoded()}&artwork_url=${show.artwork.orEmpty().encoded()}"
        return runCatching {
            val json = http.request("https://podcast-stats.example/api/v1/podcasts/shows/${show.id.encoded()}?$query")
            json.optJSONArray("episodes")?.objects()?.mapNotNull { item ->
                val audioUrl = item.optString("audio_url").takeIf(String::isNotBlank) ?: return@mapNotNull null
                PodcastEpisode(item.getString("id"), item.optString("title"), item.optString("show_title").ifBlank { show.title }, audioUrl, item.optString("artwork_url").ifBlank { show.artwork })
            }.orEmpty()
        }.getOrElse { directFeed(show) }
    }

    private suspend fun directFeed(show: PodcastShow): List<PodcastEpisode> = withContext(Dispatchers.IO) {
        // A null feed throws IllegalStateException and a non-HTTPS one IllegalArgumentException.
        val feed = show.feed ?: error("This podcast has no RSS feed.")
        require(feed.startsWith("https://")) { "This podcast does not offer a secure HTTPS feed." }
        val connection = URL(feed).openConnection().apply {
            connectTimeout = 15_000
            readTimeout = 20_000
        }
        connection.getInputStream().use { stream ->
            val limited = ByteCountingInputStream(stream)
            // A null encoding leaves detection to the parser.
            val parser = Xml.newPullParser().apply { setInput(limited, null) }
            val episodes = mutableListOf<PodcastEpisode>()
            var title = ""
            var guid = ""
            var audio = ""
            var artwork = show.artwork
            var insideItem = false
            // Reading stops after 100 kept episodes; eventType is checked before next, so the
            // START_DOCUMENT event is seen first.
            while (parser.eventType != XmlPullParser.END_DOCUMENT && episodes.size < 100) {
                when {
                    parser.eventType == XmlPullParser.START_TAG && parser.name == "item" -> { insideItem = true; title = ""; guid = ""; audio = ""; artwork = show.artwork }
                    // Only tags inside an item are read, so channel-level title and image are
                    // ignored.
                    parser.eventType == XmlPullParser.START_TAG && insideItem -> when (parser.name) {
                        "title" -> title = parser.nextText()
                        "guid" -> guid = parser.nextText()
                        "itunes:image", "image" -> parser.getAttributeValue(null, "href")?.let { artwork = it }
                        "enclosure" -> audio = parser.getAttributeValue(null, "url").orEmpty()
                    }
                    parser.eventType == XmlPullParser.END_TAG && parser.name == "item" -> {
                        // An item lacking audio or title is dropped, and a blank guid falls back
                        // to the audio URL as id.
                        if (audio.isNotBlank() && title.isNotBlank()) episodes += PodcastEpisode(guid.ifBlank { audio }, title, show.title, audio, artwork)
                        insideItem = false
                    }
                }
                parser.next()
            }
            // Duplicate ids keep their first episode.
            episodes.distinctBy { it.id }
        }
    }
}
