/*
 * Runs the whole MainActivity under Robolectric on a 960×540dp screen and checks the TV shell.
 * start builds the activity, clicks the terms prompt if one is shown, and confirms that home is up
 * by finding its search prompt. Tests then click tabs and send remote keys through the window's
 * decor view with press, and read the podcast player's state to see what those keys and controls
 * did. playEpisode starts the server and installs DeviceMedia before it plays an episode. The
 * artwork test draws the decor view into a bitmap and reads the pixel at a tagged node's center.
 */
package com.lanrovex.trackdrop.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanrovex.trackdrop.DeviceMedia
import com.lanrovex.trackdrop.MainActivity
import com.lanrovex.trackdrop.TrackDropApplication
import com.lanrovex.trackdrop.podcasts.PodcastEpisode
import com.lanrovex.trackdrop.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class TvShellTest {
    /**
     * The empty rule launches nothing itself: each test builds MainActivity, and the rule works
     * with whatever content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        // The terms prompt is clicked only when it is present: checking the fetched nodes first
        // means its absence does not make the click fail.
        compose.onAllNodesWithText(TERMS_ACCEPT).fetchSemanticsNodes().firstOrNull()?.let { compose.onNodeWithText(TERMS_ACCEPT).performClick() }
        // Home is recognised by this search prompt, and every back press in these tests is checked
        // against it.
        compose.onNodeWithText(HOME).assertExists()
        return controller
    }

    /**
     * Sends a key down and then a key up, as a remote would, so handlers that act on either event
     * see it.
     */
    private fun MainActivity.press(keyCode: Int) {
        window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // Keys go past Compose's test input, so what they change is sent on here as its input's is: the
        // app's own sender can be left stalled by an earlier test, whose main looper Robolectric empties.
        Snapshot.sendApplyNotifications()
        compose.waitForIdle()
    }

    /**
     * The server and DeviceMedia must be ready before play, because the episode's audio URL is on
     * the server's host; the assert fails if the episode is not playing once Compose is idle.
     */
    private fun playEpisode(activity: MainActivity): TrackDropApplication {
        val app = activity.application as TrackDropApplication
        StubServer.start()
        DeviceMedia.install()
        app.container.podcastPlayer.play(PodcastEpisode("5001-2", "Why Synths Came Back", "Signal & Noise", "https://media.backend.example/audio/episodes-5001-2.wav", null))
        compose.waitForIdle()
        assertTrue(app.container.podcastPlayer.state.value.playing)
        return app
    }

    @Test
    fun shellOpensEachScreenAndBackReturnsHome() {
        val activity = start().get()
        // Each pair maps a tab label to a text its screen shows; Search has null, so for it only
        // the selection and the absence of home are checked.
        listOf(
            "Search" to null,
            "Radio" to "Find stations",
            "Your Music" to "Liked Songs",
            "Messages" to "Your private conversations",
            "More" to "Playlist Converter",
        ).forEach { (tab, shown) ->
            compose.onAllNodesWithText(tab).onFirst().performClick()
            // Other nodes can carry the same label, so the selected flag shows that the tab itself
            // was chosen.
            compose.onAllNodes(hasText(tab) and isSelected()).onFirst().assertExists()
            compose.onNodeWithText(HOME).assertDoesNotExist()
            shown?.let { compose.onAllNodesWithText(it, substring = true).onFirst().assertExists() }
            activity.press(KeyEvent.KEYCODE_BACK)
            compose.onNodeWithText(HOME).assertExists()
        }
        // Back unwinds one layer at a time: the visualizer's controls, then the visualizer, then
        // the player, and finally home.
        compose.onNodeWithText("Open player").performClick()
        compose.onNodeWithText("Visualizer").performClick()
        compose.onNodeWithText("Clear queue").assertDoesNotExist()
        // Center on the visualizer brings up its controls, and the first back hides only those.
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.onNodeWithText("Close visualizer").assertExists()
        activity.press(KeyEvent.KEYCODE_BACK)
        compose.onNodeWithText("Close visualizer").assertDoesNotExist()
        activity.press(KeyEvent.KEYCODE_BACK)
        compose.onNodeWithText("Clear queue").assertExists()
        activity.press(KeyEvent.KEYCODE_BACK)
        compose.onNodeWithText(HOME).assertExists()
    }

    @Test
    fun customizedHomeSurvivesRestart() {
        var controller = start()
        compose.onNodeWithText("Customize Home").performClick()
        // Down is applied to the first row and Show to the first hidden row. Their effect is read
        // back only after a restart.
        compose.onAllNodesWithText("Down").onFirst().performClick()
        compose.onAllNodesWithText("Show").onFirst().performClick()
        // The activity is destroyed before the second start, so the order checked below must have
        // been stored outside it.
        controller.pause().stop().destroy()
        controller = start()
        // performScrollToNode fails when no node matches, so these scrolls also assert that both
        // rows exist after the restart.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Podcasts · discover shows and episodes"))
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Customize Home"))
        compose.onNodeWithText("Customize Home").performClick()
        val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // The order is checked by comparing the two rows' top edges in the Customize Home list.
        assertTrue(top("Recommended for you") < top("Radio recommendations"))
        controller.pause().stop().destroy()
    }

    @Test
    fun mediaKeysReachTheActivePlayer() {
        val activity = start().get()
        val player = playEpisode(activity).container.podcastPlayer
        // The episode was paused right after it started. The exact 30 000 below therefore depends
        // on the pause holding the position at that point and Next adding 30 seconds.
        activity.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(player.state.value.playing)
        activity.press(KeyEvent.KEYCODE_MEDIA_NEXT)
        // One second of looper time lets the player report its new position. Paused playback does
        // not move it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(30_000, player.state.value.positionMs)
    }

    @Test
    fun menuOpensThePlayerAndItsControlsDriveIt() {
        val activity = start().get()
        val player = playEpisode(activity).container.podcastPlayer
        activity.press(KeyEvent.KEYCODE_MENU)
        compose.onNodeWithText("Now Playing · Podcast").assertExists()
        // Several nodes can show the same control label, so the first one is clicked.
        compose.onAllNodesWithText("Pause").onFirst().performClick()
        assertFalse(player.state.value.playing)
        compose.onAllNodesWithText("Play").onFirst().performClick()
        assertTrue(player.state.value.playing)
        compose.onAllNodesWithText("Stop").onFirst().performClick()
        assertFalse(player.state.value.playing)
    }

    /** The transport bar's and the player's artwork follows the playing track's url. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun artworkChangesAndClearsWithItsUrl() {
        // NATIVE graphics mode makes view.draw produce real pixels, which the color checks below
        // depend on.
        val activity = start().get()
        // The cache is filled before drawing, so each URL key resolves to a solid bitmap of a
        // known color.
        ArtworkCache["art:red"] = solid(0xFFFF0000.toInt())
        ArtworkCache["art:blue"] = solid(0xFF0000FF.toInt())
        val url = mutableStateOf<String?>("art:red")
        // Replaces the shell with only the artwork, so the pixel read at its center comes from it
        // alone.
        activity.setContent { RemoteArtwork(url.value, Modifier.size(40.dp).testTag("art"), 0.dp) }
        val center = {
            val at = compose.onNodeWithTag("art").fetchSemanticsNode().boundsInWindow.center
            val view = activity.window.decorView
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(at.x.toInt(), at.y.toInt())
        }
        assertEquals(0xFFFF0000.toInt(), center())
        url.value = "art:blue"
        assertEquals(0xFF0000FF.toInt(), center())
        url.value = null
        // Once the URL is cleared, the test asserts only that the blue bitmap is gone, not which
        // color is drawn in its place.
        assertNotEquals(0xFF0000FF.toInt(), center())
    }

    private fun solid(color: Int): Bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private companion object {
        const val HOME = "Search music, artists & more"
        const val TERMS_ACCEPT = "Accept and continue"
    }
}
