/*
 * Tracks the account session through the terms-required, signed-out, restoring, signed-in and
 * error states, and publishes them on state. restore checks the terms flag and the stored token,
 * then loads the profile from auth/me. For TV sign-in, startTvPairing runs once to obtain
 * validated codes. pollTvPairing is then called until it stores a token, after which it reuses
 * restore to load the profile.
 */
package com.lanrovex.trackdrop.account

import com.lanrovex.trackdrop.core.model.TrackDropProfile
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import com.lanrovex.trackdrop.core.storage.AppPreferences
import com.lanrovex.trackdrop.core.storage.SecureTokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.util.concurrent.CancellationException

class AccountRepository(
    private val http: JsonHttpClient,
    private val secureStore: SecureTokenStore,
    private val preferences: AppPreferences,
    val appleConfiguration: AppleAccountConfiguration = AppleAccountConfiguration(),
) {
    /**
     * Starts as Restoring, so observers show progress until the first restore settles.
     */
    private val mutableState = MutableStateFlow<AccountState>(AccountState.Restoring)
    val state: StateFlow<AccountState> = mutableState.asStateFlow()
    val accessToken: String? get() = secureStore.get(ACCESS_TOKEN)

    suspend fun restore(showProgress: Boolean = true) {
        if (!preferences.termsAccepted) {
            mutableState.value = AccountState.TermsRequired
            return
        }
        val token = accessToken
        if (token.isNullOrBlank()) {
            mutableState.value = AccountState.SignedOut
            return
        }
        // A silent restore leaves the current state visible while the request runs; pollTvPairing
        // relies on this.
        if (showProgress) mutableState.value = AccountState.Restoring
        runCatching {
            val payload = http.request("$API_BASE/auth/me", headers = mapOf("Authorization" to "Bearer $token"))
            val data = payload.optJSONObject("data")
            val nested = data?.optJSONObject("user")
            val envelopeUser = payload.optJSONObject("data")?.optJSONObject("app_user")
            // The profile is looked up in data.user, then data.app_user, then a top-level user or
            // app_user, and finally the payload itself. The first non-null match wins.
            val user = nested ?: envelopeUser ?: payload.optJSONObject("user") ?: payload.optJSONObject("app_user") ?: payload
            TrackDropProfile(
                userId = user.stringValue("id", "user_id"),
                appleUserId = user.stringValue("apple_user_id", "appleUserId"),
                displayName = user.stringValue("display_name", "displayName", "name"),
                avatarUrl = user.stringValue("avatar_url", "profile_image_url", "avatarUrl"),
            )
        }.onSuccess { mutableState.value = AccountState.SignedIn(it) }
            .onFailure {
                // Cancellation is rethrown so that a cancelled coroutine is not reported as a
                // failed restore.
                if (it is CancellationException) throw it
                mutableState.value = AccountState.Error(
                    "TrackDrop could not restore your account. Check the connection and try again.",
                )
            }
    }

    fun acceptTerms() {
        preferences.termsAccepted = true
        mutableState.value = AccountState.SignedOut
    }

    fun signOut() {
        // Only the local token is removed; no request is sent.
        secureStore.clear(ACCESS_TOKEN)
        mutableState.value = AccountState.SignedOut
    }

    /** Requests a TV pairing code and validates the returned destination and codes. */
    suspend fun startTvPairing(): TvAccountPairing {
        val response = http.request("$API_BASE/auth/tv/start", "POST", body = JSONObject())
        val verificationUri = response.optString("verification_uri")
        val completeUri = response.optString("verification_uri_complete")
        // Before any code is read, the verification address must be exactly the TV page under
        // API_BASE, and the complete address must extend it with a code query.
        require(verificationUri == "$API_BASE/auth/tv" && completeUri.startsWith("$verificationUri?code=")) {
            "The sign-in server returned an unexpected destination."
        }
        val deviceCode = response.optString("device_code")
        val userCode = response.optString("user_code")
        require(completeUri == "$verificationUri?code=$userCode") { "Unexpected pairing destination." }
        // The device code must be 43 URL-safe characters, and the user code 8 upper-case letters,
        // digits, underscores or hyphens. A mismatch throws IllegalArgumentException.
        require(deviceCode.matches(Regex("[A-Za-z0-9_-]{43}")) && userCode.matches(Regex("[A-Z0-9_-]{8}"))) {
            "The sign-in server returned an invalid pairing code."
        }
        return TvAccountPairing(
            deviceCode = deviceCode,
            userCode = userCode,
            verificationUri = verificationUri,
            completeUri = completeUri,
            expiresInSeconds = response.optInt("expires_in", 600).coerceIn(30, 600),
            intervalSeconds = response.optInt("interval", 5).coerceIn(5, 30),
        )
    }

    /** Returns true only when TrackDrop returned a new app session and local restore succeeded. */
    suspend fun pollTvPairing(pairing: TvAccountPairing): Boolean {
        val response = http.request(
            "$API_BASE/auth/tv/poll",
            "POST",
            body = JSONObject().put("device_code", pairing.deviceCode),
        )
        // Any other status returns false without storing anything.
        if (response.optString("status") != "authorized") return false
        val token = response.optString("access_token").trim()
        // The text null is rejected too, since optString can yield it for a JSON null.
        require(token.isNotEmpty() && token != "null") { "TrackDrop did not return an account session." }
        secureStore.put(ACCESS_TOKEN, token)
        restore(showProgress = false)
        // The token stays stored even if loading the profile fails. In that case the check throws
        // IllegalStateException carrying the retry message.
        check(state.value is AccountState.SignedIn) {
            "Account connected. Retry account restoration to finish syncing."
        }
        return true
    }

    private companion object {
        const val API_BASE = "https://service.example/api/v1"
        const val ACCESS_TOKEN = "trackdrop.accessToken"
    }
}
