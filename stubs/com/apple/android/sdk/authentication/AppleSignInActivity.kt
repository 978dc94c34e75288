// Stand-in for Apple's sign-in (the screen that authorizes the app and hands back a music user
// token), which is not rebuilt: it asks the stand-in server for a token and returns it as the
// sign-in result that TokenResult reads.
package com.apple.android.sdk.authentication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class AppleSignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val developerToken = intent.getStringExtra(ApproveAccessActivity.EXTRA_DEVELOPER_TOKEN)
        Thread {
            val result = runCatching { requestToken(developerToken) }
            runOnUiThread {
                result.onSuccess { setResult(RESULT_OK, it) }
                    .onFailure { setResult(RESULT_OK, Intent().putExtra(TokenResult.EXTRA_ERROR, it.toString())) }
                finish()
            }
        }.start()
    }

    private fun requestToken(developerToken: String?): Intent {
        val connection = URL("https://www.apple.com/stub/music-user-token").openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "Bearer $developerToken")
            val body = JSONObject(connection.inputStream.bufferedReader().readText())
            return Intent()
                .putExtra(TokenResult.EXTRA_MUSIC_USER_TOKEN, body.getString("musicUserToken"))
                .putExtra(TokenResult.EXTRA_STOREFRONT_ID, body.optString("storefrontId").ifEmpty { null })
        } finally {
            connection.disconnect()
        }
    }
}
