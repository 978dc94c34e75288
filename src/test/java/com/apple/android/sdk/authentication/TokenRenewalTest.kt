/*
 * Gets a developer token and a music user token from StubServer, then runs TokenRenewal twice
 * inside runBlocking. With the issued user token it expects a different, new token. With a token
 * the server never issued it expects null. The sign-in request sends the developer token as a
 * Bearer Authorization header.
 */
package com.apple.android.sdk.authentication

import com.lanrovex.trackdrop.stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The music user token renewal (TokenRenewal) against the stand-in Apple Music API. */
@RunWith(RobolectricTestRunner::class)
class TokenRenewalTest {
    /**
     * A fixed provider: every call returns the given tokens and the storefront "us".
     */
    private fun tokens(developer: String, user: String) = object : TokenProvider {
        override fun getDeveloperToken() = developer
        override fun getUserToken() = user
        override fun getAppleMusicStoreFrontId() = "us"
    }

    @Test
    fun checkedTokensAreRenewedAndRefusedOnesGiveNull() = runBlocking {
        StubServer.start()
        val developer = JSONObject(URL("https://api.backend.example/api/v1/apple-music/developer-token").readText()).getString("developerToken")
        val signIn = URL("https://www.apple.com/stub/music-user-token").openConnection() as HttpURLConnection
        signIn.requestMethod = "POST"
        signIn.setRequestProperty("Authorization", "Bearer $developer")
        val user = JSONObject(signIn.inputStream.bufferedReader().readText()).getString("musicUserToken")

        // invoke takes the runBlocking scope and a TokenRenewal built with Dispatchers.IO; its
        // result must be non-null and differ from the old token.
        val renewed = TokenRenewal(TokenRequests(), tokens(developer, user), Dispatchers.IO).invoke(this)
        assertNotNull(renewed)
        assertNotEquals(user, renewed)
        // A user token the server never issued is refused, and TokenRenewal returns null rather
        // than throwing.
        assertNull(TokenRenewal(TokenRequests(), tokens(developer, "not-issued"), Dispatchers.IO).invoke(this))
    }
}
