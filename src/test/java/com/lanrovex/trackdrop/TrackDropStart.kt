package com.lanrovex.trackdrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.lanrovex.trackdrop.stubserver.StubServer
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowStatFs

/**
 * The program's start: plays the TV's part and no more. Starts the stand-in server and MainActivity on a 1920x1080 TV
 * screen, then reads steps (the file named by -Dtrackdrop.steps, or standard input for "-") as a
 * remote control gives them, and after each step prints the texts the screen shows.
 * Run by scripts/start.sh; not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackDropStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val source = System.getProperty("trackdrop.steps", "-")
        val lines = if (source == "-") generateSequence(::readLine) else File(source).readLines().asSequence()
        val tv = TvRemote(compose)
        tv.settle(1.0)
        println(tv.screen())
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                tv.step(line)
            } catch (e: Throwable) {
                println("! ${e.javaClass.simpleName}: ${e.message?.lineSequence()?.firstOrNull()}")
            }
            println(tv.screen())
        }
    }
}

/** Drives MainActivity as a TV remote and a phone would; shared by the start and the tests. */
class TvRemote(private val compose: ComposeTestRule) {
    /** The TV's remote, which its keys come from: a D-pad, with letter keys on its back. */
    private val remote = InputDeviceBuilder.newBuilder().setId(1).setName("TV remote")
        .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).build()
    private val controller = run {
        StubServer.start()
        DevicePackages.install(ApplicationProvider.getApplicationContext())
        DeviceMedia.install()
        // The TV has free storage (Robolectric's reports none), so the library's asset cache fills.
        ShadowStatFs.registerStats(ApplicationProvider.getApplicationContext<Context>().cacheDir, 100_000, 100_000, 100_000)
        // A TV is not in touch mode: focus moves with the D-pad.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    }
    val activity: MainActivity = controller.get()

    /** Android Settings' screen that the app sent the user to; it covers the app until Back. */
    private var settings: Intent? = null

    init {
        // Compose's clock moves only as time passes: while music plays the visualizer asks for every display frame, so
        // Compose is never idle with a clock that runs ahead by itself.
        compose.mainClock.autoAdvance = false
    }

    fun step(line: String) {
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        when (verb) {
            "key", "click" -> if (settings != null) settingsStep(arg) else if (verb == "key") key(arg) else click(arg)
            // The TV's keyboard replaces what the field held.
            "type" -> compose.onAllNodes(isFocused() and hasSetTextAction()).onFirst().performTextReplacement(arg)
            "wait" -> settle(arg.toDouble())
            "screen" -> Unit
            "shot" -> println("saved ${shot(arg)}")
            "open" -> println(open(if (arg == "qr") scanQrCode() else arg))
            else -> error("unknown step '$verb'")
        }
        settle(0.3)
        runStartedActivities(activity)
        showSystemScreens()
    }

    /**
     * Prints what the app hands to the system: the package installer gets the update's file; Android Settings' screen
     * for installing unknown apps covers the app (it stops) until Back.
     */
    private fun showSystemScreens() {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return
            if (intent.component != null) continue
            println("(the app hands the TV ${listOfNotNull(intent.action, intent.dataString, intent.type).joinToString(" ")})")
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                settings = intent
                controller.pause().stop()
            }
        }
    }

    /** On Android Settings' screen: OK turns "Allow from this source" on or off, Back returns to the app. */
    private fun settingsStep(arg: String) {
        val packages = shadowOf(activity.packageManager)
        when (arg) {
            "BACK" -> { settings = null; controller.restart().resume().windowFocusChanged(true) }
            "DPAD_CENTER", "Allow from this source" -> packages.setCanRequestPackageInstalls(!activity.packageManager.canRequestPackageInstalls())
            else -> error("Android Settings shows only 'Allow from this source'; key BACK returns to TrackDrop")
        }
    }

    /** Runs each activity the app started for a result, as the device would, and hands the result back. */
    private fun runStartedActivities(caller: Activity) {
        val started = shadowOf(caller).nextStartedActivityForResult ?: return
        val type = Class.forName(started.intent.component?.className ?: return).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(type, started.intent).setup()
        val child = controller.get()
        for (tick in 0 until 100) {
            if (child.isFinishing) break
            runStartedActivities(child)
            settle(0.1)
        }
        // A finished activity is destroyed, and its window leaves the screen.
        if (child.isFinishing) controller.pause().stop().destroy()
        val result = shadowOf(child)
        println("(${type.simpleName} returned ${result.resultCode})")
        shadowOf(caller).receiveResult(started.intent, result.resultCode, result.resultIntent)
        settle(0.3)
    }

    /**
     * A key as the device delivers it: to the window on top that takes keys (an open dialog, else the activity's), through
     * that window, whose callback may be the app's own.
     */
    fun key(name: String) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        val now = SystemClock.uptimeMillis()
        val window = keyWindow()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(now, now, action, code, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
            shadowOf(event).setDevice(remote)
            window.dispatchKeyEvent(event)
        }
    }

    /** The windows the TV shows, bottom to top, as its window manager holds them. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> = WindowManagerGlobal::class.java.getDeclaredField("mViews")
        .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>

    /** The window that gets the remote's keys: the top one that takes focus (a popup that takes no focus is passed over). */
    private fun keyWindow(): View =
        windows().last { it.isShown && (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }

    /**
     * OK on the element showing [text] (its words, or an icon's description): one whose own text is it, else holds it,
     * else one holding an element with it. "text #n" takes the n-th of them in the screen's order.
     */
    fun click(text: String) {
        val (label, index) = Regex("(.*?)\\s+#(\\d+)").matchEntire(text)?.destructured?.let { (l, n) -> l to n.toInt() - 1 } ?: (text to 0)
        val exact = hasText(label, ignoreCase = true) or hasContentDescription(label, ignoreCase = true)
        val node = hasText(label, substring = true, ignoreCase = true) or hasContentDescription(label, substring = true, ignoreCase = true)
        listOf(exact, node, hasAnyDescendant(node)).map { compose.onAllNodes(hasClickAction() and it) }
            .first { it.fetchSemanticsNodes().isNotEmpty() }[index].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Lets [seconds] pass: background work runs, and the main looper's and Compose's clocks move with it. State changed
     * by keys and answers is sent on each step, as Compose's test input does for its own (after an earlier test in the
     * same run, whose main looper Robolectric empties, the app's own sender can be stalled).
     */
    fun settle(seconds: Double) {
        repeat((seconds * 20).toInt().coerceAtLeast(1)) {
            Snapshot.sendApplyNotifications()
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
        }
        compose.waitForIdle()
    }

    /** The texts the screen shows, one a line, window by window, the focused one of the window that gets keys marked with '*'. */
    fun screen(): String {
        if (settings != null) {
            val allowed = if (activity.packageManager.canRequestPackageInstalls()) "On" else "Off"
            return "--- screen ---\n  Android Settings · Install unknown apps\n  TrackDrop\n* Allow from this source: $allowed"
        }
        val out = mutableListOf<String>()
        val keys = keyWindow()
        fun walk(node: SemanticsNode, window: View) {
            val texts = textsOf(node, false)
            if (window == keys && node.config.getOrNull(SemanticsProperties.Focused) == true) {
                out += "* " + textsOf(node).joinToString(" · ").ifEmpty { "(focused)" }
                return
            }
            texts.forEach { out += "  $it" }
            node.children.forEach { walk(it, window) }
        }
        fun composeViews(view: View): List<ViewRootForTest> = (view as? ViewRootForTest)?.let(::listOf)
            ?: (view as? ViewGroup)?.children?.flatMap(::composeViews)?.toList().orEmpty()
        for (window in windows()) composeViews(window).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode, window) }
        return out.joinToString("\n", prefix = "--- screen ---\n")
    }

    /** A node's texts: its words, a field's text and an icon's description in brackets; with [deep], its children's too. */
    private fun textsOf(node: SemanticsNode, deep: Boolean = true): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }).filter { it.isNotBlank() } +
            if (deep) node.children.flatMap { textsOf(it) } else emptyList()

    fun shot(name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/shots/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Reads the QR code the screen shows, as the user's phone camera would. */
    fun scanQrCode(): String {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text.also { println("QR code: $it") }
    }

    /** A GET as the user's phone makes it; answers the status and the page's text. */
    fun open(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        val status = connection.responseCode
        val body = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText().orEmpty()
        return "$status ${body.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()}"
    }
}
