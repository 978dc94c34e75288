package com.apple.android.sdk.authentication

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Checks that the API still accepts both tokens: the user's storefront is asked for with them.
 * The last argument is the caller's continuation slot and is not used.
 */
internal class TokenValidation(
    private val repository: TokenRequests,
    private val developerToken: String,
    private val userToken: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val connection = try {
            TokenRequests.open("https://api.music.apple.com/v1/me/storefront", 1, developerToken, userToken)
        } catch (e: IOException) {
            return false
        }
        return try {
            connection.responseCode in 200..299
        } catch (e: IOException) {
            false
        } finally {
            TokenRequests.close(repository, connection)
        }
    }
}
