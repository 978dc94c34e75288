/*
 * Starts MainActivity through TvRemote and checks what a remote's keys and clicks do on screen:
 * the terms gate and the search keyboard.
 */
package com.lanrovex.trackdrop

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * 960x540 dp at xhdpi (2x) gives a 1920x1080 pixel screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheTermsGateAndAcceptingLeadsOn() {
        val tv = TvRemote(compose)
        // 0.5 s is ten 50 ms slices of settle.
        tv.settle(0.5)
        compose.onNodeWithText("Accept and continue").assertIsDisplayed()
        tv.key("DPAD_CENTER")
        tv.settle(0.5)
        compose.onNodeWithText("Accept and continue").assertDoesNotExist()
        compose.onNodeWithText("Your Music").assertIsDisplayed()
    }

    @Test
    fun theRemoteTypesOnTheSearchKeyboardFromQAndBackClosesOnlyTheKeyboard() {
        val tv = TvRemote(compose)
        tv.settle(0.5)
        // Each string is a TvRemote.step line: the verb before the first space, then its argument.
        listOf("key DPAD_CENTER", "click Search", "key DPAD_DOWN", "key DPAD_DOWN", "key DPAD_CENTER").forEach(tv::step)
        compose.onNode(hasText("Q") and isFocused()).assertExists()
        listOf("key DPAD_RIGHT", "key DPAD_CENTER", "key BACK").forEach(tv::step)
        compose.onNodeWithText("Search Apple Music").assertDoesNotExist()
        // After BACK, the keyboard's title must be gone while a focused node showing "w" remains.
        compose.onNode(hasText("w") and isFocused()).assertExists()
    }
}
