/*
 * Public way to get an AuthenticationManager, whose constructor is internal; @JvmStatic lets Java
 * call it statically.
 */
package com.apple.android.sdk.authentication

import android.content.Context

object AuthenticationFactory {
    @JvmStatic
    fun createAuthenticationManager(context: Context): AuthenticationManager = AuthenticationManager(context)
}
