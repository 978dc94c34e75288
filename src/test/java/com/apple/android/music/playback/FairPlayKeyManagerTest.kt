/*
 * Exercises AssetRequester and FairPlayKeyManager against the local StubServer: an asset is
 * requested for song 1001, then its key is generated from the asset's key server and certificate
 * URLs. signIn gives the shared session fresh tokens before each test, which matters because the
 * second test replaces the user token. Failures reported through the ErrorListener go into
 * failures so each test can assert on them.
 */
package com.apple.android.music.playback

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.lanrovex.trackdrop.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.ref.Reference
import java.net.HttpURLConnection
import java.net.URL

/** An asset and its FairPlay key, requested from the stand-in server through the library's own classes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FairPlayKeyManagerTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance per test, so this list starts empty in each.
     */
    private val failures = ArrayList<Int>()
    private val listener = object : ErrorListener {
        override fun onFailure(errorCode: Int) {
            failures.add(errorCode)
        }
    }

    private fun token(url: String, method: String, field: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // POST requests carry a small JSON body with the storefront; GET sends none.
        if (method == "POST") {
            connection.doOutput = true
            connection.outputStream.use { it.write("{\"storefront\":\"us\"}".toByteArray()) }
        }
        return JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject.get(field).asString
    }

    @Before
    fun signIn() {
        StubServer.start()
        // The session builder is shared across tests, so these calls undo what the previous test
        // changed.
        PlayerSessionBuilder.getInstance(app)
            .setDeveloperToken(token("https://api.backend.example/api/v1/apple-music/developer-token", "GET", "developerToken"))
            .setUserToken(token("https://www.apple.com/stub/music-user-token", "POST", "musicUserToken"))
            .setStoreFrontId("us")
    }

    @Test
    fun assetKeyIsRequestedAndInstalled() {
        val context = PlaybackContext(app)
        // The !! fails the test when no asset comes back.
        val asset = AssetRequester(context, listener).requestAsset(1001L, "1001")!!
        assertEquals("https://media.backend.example/audio/songs-1001.wav", asset.url)

        // The key request uses the asset's own keyServerUrl and keyCertUrl; the remaining
        // arguments are fixed values for song 1001.
        val key = (FairPlayKeyManager.getInstance() as FairPlayKeyManager).generateKeyResponse(
            "1001", "skd://itunes.apple.com/P000000000/s1/e1", "com.apple.streamingkeydelivery", "1",
            asset.keyServerUrl!!, "simplified", asset.keyCertUrl, context)

        assertNotNull(key)
        assertTrue(key!!.cacheKey!!.isNotEmpty())
        // sizeLimit must be later than the current wall-clock time in milliseconds.
        assertTrue(key.sizeLimit > System.currentTimeMillis())
        // A successful request reports no failure.
        assertTrue(failures.isEmpty())
    }

    @Test
    fun unknownUserTokenIsReportedAsTokenFailure() {
        val context = PlaybackContext(app)
        // The key manager holds the requester (its failure listener) weakly: kept here until the failure is heard.
        val requester = AssetRequester(context, listener)
        val asset = requester.requestAsset(1001L, "1001")!!
        // Replaced after the asset request, so only the key request uses the unknown token.
        PlayerSessionBuilder.getInstance(app).setUserToken("not-a-token")

        val key = (FairPlayKeyManager.getInstance() as FairPlayKeyManager).generateKeyResponse(
            "1001", "skd://itunes.apple.com/P000000000/s1/e1", "com.apple.streamingkeydelivery", "1",
            asset.keyServerUrl!!, "simplified", asset.keyCertUrl, context)

        // The failed key request returns null and reports code 2002 exactly once through the
        // requester's listener.
        assertNull(key)
        assertEquals(listOf(2002), failures)
        // The fence covers generateKeyResponse and the assertions, so requester cannot be
        // collected before then.
        Reference.reachabilityFence(requester)
    }
}
