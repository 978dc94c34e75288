package com.lanrovex.trackdrop

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheTermsGateAndAcceptingLeadsOn() {
        val tv = TvRemote(compose)
        tv.settle(0.5)
        compose.onNodeWithText("Accept and continue").assertIsDisplayed()
        tv.key("DPAD_CENTER")
        tv.settle(0.5)
        compose.onNodeWithText("Accept and continue").assertDoesNotExist()
        compose.onNodeWithText("Your Music").assertIsDisplayed()
    }
}
