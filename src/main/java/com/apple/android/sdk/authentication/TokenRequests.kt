package com.apple.android.sdk.authentication

import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Opens the Apple Music API requests of the token renewal and closes them again.
 */
internal class TokenRequests {
    companion object {
        /** Method 1 is GET, 2 is POST. Both tokens go along as the API expects them. */
        @JvmStatic
        fun open(url: String, method: Int, developerToken: String, userToken: String): HttpsURLConnection {
            val connection = URL(url).openConnection() as HttpsURLConnection
            connection.requestMethod = if (method == 2) "POST" else "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Authorization", "Bearer $developerToken")
            connection.setRequestProperty("Music-User-Token", userToken)
            return connection
        }

        @JvmStatic
        fun close(repository: TokenRequests, connection: HttpsURLConnection?) {
            connection?.disconnect()
        }
    }
}
