package com.dorlarex.epdsettings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RConfig
import java.io.File

val ctx get() = RuntimeEnvironment.getApplication()
fun idle() = shadowOf(Looper.getMainLooper()).idle()
/** For delays and work off the main thread: real time passes, the main looper runs. */
fun settle() = repeat(6) { Thread.sleep(100); idle() }
fun conf() = ConfigStore.load(ctx)
/** The bridge's event feed, as far as the app has written it. */
fun events() = Store.file(ctx, "events").let { if (it.exists()) it.readText() else "" }

/** MainActivity as the app starts it, driven through its Compose semantics. */
class Ui(intent: Intent = Intent()) {
    companion object {
        val open = mutableListOf<ActivityController<MainActivity>>()
        /** Ends the test's activities and lets their coroutines finish: work left queued on the main
         *  looper when a test ends stalls Compose in the tests after it. */
        fun end() { open.forEach { it.pause().stop().destroy() }; open.clear(); settle() }
    }
    val run = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { open += it }
    val a: MainActivity get() = run.get()
    private fun root(v: View): RootForTest? = v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    fun nodes(): List<SemanticsNode> { idle(); return root(a.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true) }
    fun words(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    fun has(s: String) = nodes().any { s in words(it) }
    fun <T : Function<Boolean>> node(s: String, k: SemanticsPropertyKey<AccessibilityAction<T>>) = nodes().first { s in words(it) && k in it.config }
    fun click(vararg s: String) = s.forEach { node(it, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!(); idle() }
    fun set(s: String, v: Float) { node(s, SemanticsActions.SetProgress).config[SemanticsActions.SetProgress].action!!(v); idle() }
    /** The picker started last gives back [f]. */
    fun pick(f: File) { shadowOf(a).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }; idle() }
    /** A finger's tap in the middle of a slider. */
    fun tap(s: String) {
        val b = node(s, SemanticsActions.SetProgress).boundsInRoot
        val v = root(a.window.decorView) as View
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, b.center.x, b.center.y, 0)) }
        idle()
    }
    /** A finger put down on a slider at [at] of its width, moved [dx] px in ten steps, then, after
     *  [moving], let go. */
    fun drag(s: String, at: Float, dx: Float, moving: () -> Unit) {
        val b = node(s, SemanticsActions.SetProgress).boundsInRoot
        val v = root(a.window.decorView) as View
        val x = b.left + at * b.width
        fun send(act: Int, t: Int, x: Float) { v.dispatchTouchEvent(MotionEvent.obtain(0, t * 16L, act, x, b.center.y, 0)); idle() }
        send(MotionEvent.ACTION_DOWN, 0, x)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, it, x + dx * it / 10) }
        moving()
        send(MotionEvent.ACTION_UP, 11, x + dx)
    }
}

@RunWith(RobolectricTestRunner::class)
@RConfig(qualifiers = "w400dp-h800dp")
class SettingsAppTest {
    @After fun end() = Ui.end()

    @Test fun opensWithTheSettingsAndRereadsThemOnResume() {
        ConfigStore.save(ctx, Config(mode = Mode.A2, adaptive = "speed"))
        val ui = Ui()
        assertTrue(ui.has("Fast"))
        ConfigStore.save(ctx, conf().copy(fullEvery = -1))
        ui.run.pause().resume()
        assertTrue(ui.has("Manual"))
    }

    @Test fun deviceStyleAndModeAreSaved() {
        val ui = Ui()
        ui.click("Refresh style", "Quality")
        assertEquals(Mode.QUALITY to "quality", conf().let { it.mode to it.adaptive })
        assertTrue(ui.has(Mode.REGAL.blurb))
        ui.click("Balanced")
        assertEquals(Mode.REGAL, conf().mode)
    }

    @Test fun inkBoostIsSaved() {
        val ui = Ui()
        ui.click("Ink boost", "Text only", "Invert")
        ui.tap("Weight")
        // Down where 80 lies, away from the thumb at 0: the drag follows the finger, previewed while
        // it moves and saved where it is let go.
        ui.drag("Dark", 0.8f, -60f) { assertTrue(ConfigStore.file(ctx).readText().contains("enh_trial=text,invert,weight=150,dark=70;")) }
        val c = conf()
        assertEquals(listOf<Any>("text", true, 150, 70), listOf(c.enhDefault, c.enhInvert, c.boldText, c.enhDark))
        assertTrue("enh_trial" !in ConfigStore.file(ctx).readText())
    }

    @Test fun lightGoesToTheShownScope() {
        Store.file(ctx, "state").writeText("light_own=com.a\n")
        ConfigStore.file(ctx).writeText("light_app=com.a:5:20\n") // warm 5, cold (brightness) 20
        val ui = Ui()
        ui.click("Light")
        val shown = { s: String -> ui.node(s, SemanticsActions.SetProgress).config[SemanticsProperties.ProgressBarRangeInfo].current }
        assertEquals(20f to 5f, shown("Brightness") to shown("Warmth"))
        ui.set("Brightness", 18f)
        settle()
        assertTrue("light_app=com.a:5:18\n" in ConfigStore.file(ctx).readText())
    }

    @Test fun formRowsAreSaved() {
        val ui = Ui()
        ui.click("Bridge settings")
        ui.set("Settle time", 300f)
        ui.click("Tap zones", "Goal")
        assertTrue(ui.has("0.3 s"))
        val c = conf()
        assertEquals(listOf<Any>(300, true, "auto"), listOf(c.settleMs, c.tapZones, c.adaptive))
    }
}
