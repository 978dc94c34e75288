/*
 * Stands between the caller and AppleSignInActivity: it either shows a start screen or goes
 * straight to the sign-in, passes the developer token on, and finishes with whatever result code
 * and data the sign-in returned.
 */
package com.apple.android.sdk.authentication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

/**
 * The start screen of the sign-in ("approve access"). Once the user continues, or right away when
 * the screen is hidden, it opens the sign-in and passes its result back unchanged.
 */
class ApproveAccessActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra(EXTRA_HIDE_START_SCREEN, false)) {
            // Only on a first creation; after a recreation the sign-in started earlier is still
            // open and its result arrives in onActivityResult.
            if (savedInstanceState == null) signIn()
            return
        }
        setContentView(R.layout.activity_approve_access)
        // Without a message extra, the layout's own text stays.
        intent.getStringExtra(EXTRA_START_SCREEN_MESSAGE)?.let {
            requireViewById<TextView>(R.id.access_request_text1).text = it
        }
        requireViewById<View>(R.id.btn1).setOnClickListener { signIn() }
        requireViewById<View>(R.id.close_button).setOnClickListener { finish() }
    }

    private fun signIn() {
        val signIn = Intent(this, AppleSignInActivity::class.java)
            .putExtra(EXTRA_DEVELOPER_TOKEN, intent.getStringExtra(EXTRA_DEVELOPER_TOKEN))
        startActivityForResult(signIn, REQUEST_SIGN_IN)
    }

    @Deprecated("Activity result API of android.app.Activity")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes are ignored, so only the sign-in's result is passed on and closes
        // this screen.
        if (requestCode == REQUEST_SIGN_IN) {
            setResult(resultCode, data)
            finish()
        }
    }

    companion object {
        const val EXTRA_DEVELOPER_TOKEN = "developer_token"
        const val EXTRA_HIDE_START_SCREEN = "hide_start_screen"
        const val EXTRA_START_SCREEN_MESSAGE = "start_screen_message"
        private const val REQUEST_SIGN_IN = 1
    }
}
