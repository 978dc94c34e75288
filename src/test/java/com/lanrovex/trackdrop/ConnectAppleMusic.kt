package com.lanrovex.trackdrop

import android.content.Intent
import com.apple.android.sdk.authentication.TokenResult
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** Connects Apple Music as the sign-in stand-in would: a music user token from the stand-in, handed back as the token result. */
fun connectAppleMusic(container: AppContainer) {
    val connection = URL("https://www.apple.com/stub/music-user-token").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    val token = JSONObject(connection.inputStream.bufferedReader().readText())
    runBlocking { container.appleMusicRepository.availability() }
    container.appleMusicRepository.handleAuthorizationResult(
        Intent().putExtra(TokenResult.EXTRA_MUSIC_USER_TOKEN, token.getString("musicUserToken"))
            .putExtra(TokenResult.EXTRA_STOREFRONT_ID, token.optString("storefrontId")),
    ).getOrThrow()
    container.refreshPlaybackEngine()
}
