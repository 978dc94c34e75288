/*
 * Checks how the manager from AuthenticationFactory reads a sign-in result Intent. Token and
 * storefront extras give a successful TokenResult, while an error extra gives a result marked as
 * an error.
 */
package com.apple.android.sdk.authentication

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthenticationManagerTest {
    private val manager =
        AuthenticationFactory.createAuthenticationManager(ApplicationProvider.getApplicationContext())

    @Test
    fun resultWithATokenGivesTokenAndStorefront() {
        // Only the token and storefront extras are set; with no EXTRA_ERROR, isError is false and
        // error is null.
        val result = manager.handleTokenResult(
            Intent()
                .putExtra(TokenResult.EXTRA_MUSIC_USER_TOKEN, "user-token-1")
                .putExtra(TokenResult.EXTRA_STOREFRONT_ID, "us")
        )
        assertFalse(result.isError)
        assertNull(result.error)
        assertEquals("user-token-1", result.musicUserToken)
        assertEquals("us", result.storefrontId)
    }

    @Test
    fun errorResultIsAnError() {
        // An error extra alone: isError is true, the message is kept, and no music user token is
        // returned.
        val result = manager.handleTokenResult(Intent().putExtra(TokenResult.EXTRA_ERROR, "sign-in refused"))
        assertTrue(result.isError)
        assertEquals("sign-in refused", result.error)
        assertNull(result.musicUserToken)
    }
}
