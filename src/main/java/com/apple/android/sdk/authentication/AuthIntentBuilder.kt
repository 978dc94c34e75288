package com.apple.android.sdk.authentication

import android.content.Context
import android.content.Intent

/**
 * The intent opens ApproveAccessActivity, which shows the start screen unless it is hidden and
 * then hands over to the sign-in.
 */
class AuthIntentBuilder internal constructor(private val context: Context, private val developerToken: String) {
    private var hideStartScreen = false
    private var startScreenMessage: String? = null

    fun setHideStartScreen(hide: Boolean): AuthIntentBuilder {
        hideStartScreen = hide
        return this
    }

    fun setStartScreenMessage(message: String): AuthIntentBuilder {
        startScreenMessage = message
        return this
    }

    fun build(): Intent = Intent(context, ApproveAccessActivity::class.java)
        .putExtra(ApproveAccessActivity.EXTRA_DEVELOPER_TOKEN, developerToken)
        .putExtra(ApproveAccessActivity.EXTRA_HIDE_START_SCREEN, hideStartScreen)
        .putExtra(ApproveAccessActivity.EXTRA_START_SCREEN_MESSAGE, startScreenMessage)
}
