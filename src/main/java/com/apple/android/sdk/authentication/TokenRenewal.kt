package com.apple.android.sdk.authentication

import android.net.Uri
import java.io.IOException
import java.io.InputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Checks both tokens on [dispatcher] and, when they pass, requests a renewed
 * music user token. Returns null when the check fails.
 */
internal class TokenRenewal(
    private val repository: TokenRequests,
    private val tokenProvider: TokenProvider,
    private val dispatcher: CoroutineDispatcher,
) : suspend (CoroutineScope) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val developerToken = tokenProvider.getDeveloperToken()
        val mediaUserToken = tokenProvider.getUserToken()

        // Both tokens must be non-empty before the validation coroutine runs. Otherwise null is
        // returned without any request.
        val hasRequired = developerToken.isNotEmpty() && mediaUserToken.isNotEmpty()
        val validated = if (hasRequired) {
            withContext(
                dispatcher,
                TokenValidation(repository, developerToken, mediaUserToken, null) as suspend CoroutineScope.() -> Boolean,
            )
        } else {
            false
        }
        if (!validated) return null

        var connection: HttpsURLConnection? = null
        val status: Int = try {
            val params = Uri.parse("https://amp-api.music.apple.com/v1/me/renew-music-user-token").toString()
            // The tokens are read again from the provider here rather than reusing the values
            // checked above.
            connection = TokenRequests.open(
                params,
                2,
                tokenProvider.getDeveloperToken(),
                tokenProvider.getUserToken(),
            )
            connection!!.responseCode
        } catch (e: IOException) {
            TokenRequests.close(repository, connection)
            throw IOException(e)
        }

        // Any status outside 2xx ends as an IOException with no message, after the connection is
        // passed to TokenRequests.close.
        if (status !in 200..299) {
            TokenRequests.close(repository, connection)
            throw IOException()
        }

        var inputStream: InputStream? = null
        // The finally block closes the stream, ignoring close errors, and passes the connection to
        // TokenRequests.close on success and failure alike.
        return try {
            inputStream = connection!!.inputStream
            RenewalResponse.readToken(inputStream)
        } catch (e: IOException) {
            throw IOException(e)
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (_: IOException) {
                    // ignore
                }
            }
            TokenRequests.close(repository, connection)
        }
    }
}
