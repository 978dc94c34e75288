/*
 * Checks the answer rules of startTvPairing. The JsonHttpClient subclass ignores the URL, method,
 * headers and body and returns one fixed JSONObject, so only the repository's reading of that
 * answer is tested.
 */
package com.lanrovex.trackdrop.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import com.lanrovex.trackdrop.core.storage.AppPreferences
import com.lanrovex.trackdrop.core.storage.SecureTokenStore
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountPairingTest {
    private val base = "https://service.example/api/v1"

    private fun repository(answer: JSONObject): AccountRepository {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val http = object : JsonHttpClient() {
            override suspend fun request(url: String, method: String, headers: Map<String, String>, body: JSONObject?) = answer
        }
        return AccountRepository(http, SecureTokenStore(context), AppPreferences(context))
    }

    /**
     * Builds an answer that keeps every rule by default; each argument lets a test break one rule
     * at a time. The complete link follows uri and userCode, e.g. "$base/auth/tv?code=ABCD-123".
     */
    private fun start(
        deviceCode: String = "d".repeat(43),
        userCode: String = "ABCD-123",
        uri: String = "$base/auth/tv",
        complete: String = "$uri?code=$userCode",
    ) = JSONObject().put("device_code", deviceCode).put("user_code", userCode)
        .put("verification_uri", uri).put("verification_uri_complete", complete)

    @Test
    fun startAnswerWithinTheRulesGivesThePairingWithClampedTimes() {
        // expires_in 5000 is expected back as 600 and interval 1 as 5.
        val pairing = runBlocking { repository(start().put("expires_in", 5_000).put("interval", 1)).startTvPairing() }
        assertEquals(TvAccountPairing("d".repeat(43), "ABCD-123", "$base/auth/tv", "$base/auth/tv?code=ABCD-123", 600, 5), pairing)
    }

    @Test
    fun startAnswersBreakingTheRulesAreRefused() {
        // Each answer breaks one rule of the default: a 42-character device code instead of 43, a
        // lowercase user code, a verification URI on another host, and a complete link whose code
        // differs from the user code.
        listOf(
            start(deviceCode = "d".repeat(42)),
            start(userCode = "abcd-123"),
            start(uri = "https://elsewhere.example/api/v1/auth/tv"),
            start(complete = "$base/auth/tv?code=WXYZ-789"),
        ).forEach { answer ->
            assertThrows(IllegalArgumentException::class.java) { runBlocking { repository(answer).startTvPairing() } }
        }
    }
}
