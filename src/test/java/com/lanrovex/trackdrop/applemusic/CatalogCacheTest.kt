/*
 * Checks that AppleMusicRepository.charts answers from the Room cache when the network fails. An
 * in-memory TrackDropDatabase and a JsonHttpClient subclass make up its inputs. The client always
 * gives a developer token, gives the chart only while chartsUp holds, and throws HttpFailure(503)
 * for everything else. A successful load is expected to store its songs under the scope
 * "catalog:charts". A later failed load serves only rows from that same scope.
 */
package com.lanrovex.trackdrop.applemusic

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.network.HttpFailure
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import com.lanrovex.trackdrop.core.storage.SecureTokenStore
import com.lanrovex.trackdrop.core.storage.TrackDropDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogCacheTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * In memory, so each test instance starts with an empty database; close() releases it after
     * each test.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, TrackDropDatabase::class.java).build()
    /**
     * Switched off within a test to make the next charts request throw.
     */
    private var chartsUp = true
    private val http = object : JsonHttpClient() {
        override suspend fun request(url: String, method: String, headers: Map<String, String>, body: JSONObject?): JSONObject = when {
            url.endsWith("/developer-token") -> JSONObject().put("developerToken", "dev")
            "/charts?" in url && chartsUp -> JSONObject().put("results", JSONObject().put("songs", JSONArray().put(JSONObject().put("data", chart))))
            else -> throw HttpFailure(503)
        }
    }
    /**
     * Declared after http, but request reads it only when called, by which time the instance is
     * fully built.
     */
    private val chart = JSONArray().apply {
        listOf("101" to "First", "102" to "Second").forEach { (id, name) ->
            put(JSONObject().put("id", id).put("type", "songs").put("attributes", JSONObject().put("name", name).put("artistName", "Artist")))
        }
    }

    private fun repository(): AppleMusicRepository {
        return AppleMusicRepository(http, SecureTokenStore(context), ConfigurationRequiredAuthorizationClient(), database.cacheDao())
    }

    @After
    fun close() = database.close()

    @Test
    fun failedLoadServesTheRowsCachedUnderItsScope() = runBlocking {
        val repository = repository()
        val fresh = repository.charts()
        assertFalse(fresh.fromCache)
        // The rows keep the chart's order: 101 then 102.
        assertEquals(listOf("101", "102"), database.cacheDao().songs("catalog:charts").map { it.appleMusicId })
        chartsUp = false
        val cached = repository.charts()
        assertTrue(cached.fromCache)
        assertEquals(fresh.songs, cached.songs)
    }

    @Test
    fun failedLoadWithNothingCachedUnderItsScopeRethrows() {
        // Rows cached under another scope must not answer charts, so the 503 is expected to reach
        // the caller.
        runBlocking { database.cacheDao().replaceSongs("artist:7:top", listOf(AppleMusicSong("1", "Other", "Artist"))) }
        chartsUp = false
        assertThrows(HttpFailure::class.java) { runBlocking { repository().charts() } }
    }
}
