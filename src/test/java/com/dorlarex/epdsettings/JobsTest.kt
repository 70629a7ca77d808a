/*
 * Robolectric tests that drive the app's tiles, receivers, accessibility service, activities and
 * wallpaper engine through the entry points Android itself calls. Each test then checks the result
 * in the saved config, the Store files, the event feed or Robolectric's shadows. later advances
 * the main looper's clock so that delayed and timed work runs, while texts and find walk view
 * trees for the assertions. EinkEventService and BooxWallpaper keep state in static fields that
 * outlive a test, so clear resets them after each one. HostWallpapers takes WallpaperManager's
 * place for the test that applies wallpapers and records what it is handed.
 */
package com.dorlarex.epdsettings

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.BatteryManager
import android.os.FileObserver
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.InputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Native graphics mode makes Canvas and Bitmap really draw pixels, which the getPixel checks in
 * liveWallpaper and wallpaperReceiver rely on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Moves the main looper's fake clock forward by ms and runs every task that falls due in that
     * span; no real time passes.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Gathers the text of every TextView, buttons included, depth first in child order, so
     * comparing the list also checks the order of the labels.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    /**
     * Depth-first search that returns v itself when it matches, otherwise the first match among
     * its children in order, or null when the tree has none.
     */
    private fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
    /** The service as Android connects it. */
    private fun connect() = Robolectric.buildService(EinkEventService::class.java).create().also {
        // create() only runs onCreate, and onServiceConnected is protected, so reflection calls it
        // to complete the connection as the system would.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it.get())
    }

    /**
     * Static fields keep their values from one test to the next in the same runner; without this
     * reset, a connected service or a suggested zone would carry over.
     */
    @After fun clear() { EinkEventService.instance = null; EinkEventService.tzSuggested = null; BooxWallpaper.live = null }

    /**
     * Day and then night arrive back to back; the icon alias must still be in its default state at
     * 1900 ms and be enabled by 2100 ms.
     */
    @Test fun iconFollowsDayAndNight() {
        val alias = ComponentName(app, "com.dorlarex.epdsettings.IconRefresh")
        for (n in listOf(Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_YES))
            app.onConfigurationChanged(Configuration(app.resources.configuration).apply { uiMode = n })
        later(1900)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(alias))
        later(200)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
    }

    /**
     * Starting from cold 5 and warm 32, one tap on each of the two light tiles must leave cold 8
     * and warm 0. The other tiles are judged by their effects: a refresh file, a sleep event, the
     * accessibility settings screen while no service is connected, and the mode label.
     */
    @Test fun tiles() {
        ConfigStore.save(app, Config(cold = 5, warm = 32))
        Robolectric.buildService(BrightTile::class.java).create().get().onClick()
        Robolectric.buildService(WarmTile::class.java).create().get().onClick()
        assertEquals(8 to 0, conf().cold to conf().warm)
        Robolectric.buildService(CleanTile::class.java).create().get().onClick()
        assertTrue(Store.file(app, "refresh").exists())
        Robolectric.buildService(SleepTile::class.java).create().get().onClick()
        assertTrue("SLEEP_REQUEST" in events())
        Robolectric.buildService(ScreenshotTile::class.java).create().get().onClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        val mode = Robolectric.buildService(ModeTile::class.java).create().get()
        mode.onStartListening()
        assertEquals("E-Ink: Normal", mode.qsTile.label)
    }

    @Test fun commands() {
        // Hands the command straight to onReceive as the broadcast would carry it; pkg names the
        // app that a per-app command applies to.
        fun cmd(c: String, pkg: String? = null) =
            CmdReceiver().onReceive(app, Intent(CmdReceiver.ACTION).putExtra("cmd", c).putExtra("pkg", pkg))
        cmd("ink_cycle"); idle()
        assertEquals("text", conf().enhDefault)
        assertEquals("Ink boost: Text only", ShadowToast.getTextOfLatestToast())
        // Two steps on, com.a sits on the Browsing preset, and the preset carries its own refresh
        // mode, FAST, into that app's scope.
        cmd("preset_next", "com.a"); cmd("preset_next", "com.a")
        assertEquals("Browsing", conf().presetOf["com.a"])
        assertEquals(Mode.FAST, conf().scope("com.a").mode)
        cmd("cover_renew"); cmd("cover_sleep", "armed")
        // Cover commands are written to the event feed in call order, one line each, with any
        // argument following the name after a space.
        assertTrue("COVER_RENEW\nCOVER_SLEEP armed\n" in events())
        // state_sync reads the key=value lines of the state file, and the tz entry becomes the
        // suggested zone.
        Store.file(app, "state").writeText("fg=com.a\ntz=Asia/Tokyo\n")
        cmd("state_sync")
        assertEquals("Asia/Tokyo", EinkEventService.tzSuggested)
        // Scroll commands act through the connected service, so it is connected first; each
        // command dispatches exactly one gesture.
        val s = connect().get()
        cmd("scroll_down", "com.a"); cmd("scroll_up")
        assertEquals(2, shadowOf(s).gesturesDispatched.size)
    }

    @Test fun accessibilityService() {
        assertFalse(EinkEventService.screenshotSoon())
        val feed = Store.file(app, "events")
        // A 70,000-character feed last written ten seconds ago is replaced by the next event
        // instead of being appended to.
        feed.writeText("x".repeat(70_000)); feed.setLastModified(System.currentTimeMillis() - 10_000)
        EinkEventService.emit(app, "HELLO")
        assertEquals("HELLO\n", feed.readText())
        val ctl = connect(); val s = ctl.get()
        assertTrue(EinkEventService.running())
        // The global scroll is 50%, but com.a's scope says 80%, and a 100 px header and a 60 px
        // footer are kept out of the stroke.
        ConfigStore.save(app, Config(scrollPct = 50, scrollHeaderPx = 100, scrollFooterPx = 60).withScopeScroll("com.a", 80))
        EinkEventService.scroll(true, "com.a")
        val b = RectF().also { shadowOf(s).gesturesDispatched.single().description().getStroke(0).path.computeBounds(it, true) }
        // The stroke height is (screen height − 100 − 60) × 0.8. On an 800 px screen that is 640 ×
        // 0.8 = 512, checked to within 1 px.
        assertEquals((s.resources.displayMetrics.heightPixels - 160) * 0.8f, b.height(), 1f)
        // The window manager's shadow lists the overlay views that the service has added.
        val overlays = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java))
        ConfigStore.save(app, conf().copy(scrollButtons = true))
        // Robolectric's FileObserver hears no CLOSE_WRITE or MOVED_TO: hand on the event the kernel sends.
        (EinkEventService::class.java.getDeclaredField("observer").apply { isAccessible = true }.get(s) as ConfigFileObserver)
            .onEvent(FileObserver.MOVED_TO, "epd.conf")
        // After the reload the service shows exactly one overlay window, holding the up and down
        // buttons in that order.
        idle()
        assertEquals(listOf("▲", "▼"), texts(overlays.views.single()))
        // Once the service is connected a screenshot can be requested, and the global screenshot
        // action follows within a second.
        assertTrue(EinkEventService.screenshotSoon()); later(1000)
        assertTrue(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT in shadowOf(s).globalActionsPerformed)
        // Destroying the service must both mark it as stopped and remove its overlay.
        ctl.destroy()
        assertFalse(EinkEventService.running())
        assertTrue(overlays.views.isEmpty())
    }

    @Test fun quickAdjust() {
        val a = Robolectric.buildActivity(QuickAdjustActivity::class.java,
            Intent(app, QuickAdjustActivity::class.java).putExtra("pkg", "com.a")).setup().get()
        // The window as Android hands it over, focused and in touch mode; keys come in through it.
        val window = a.window.decorView.viewRootImpl.apply { windowFocusChanged(true); touchModeChanged(true) }
        // Each key goes down and then up through the view root, as hardware keys do, so focus and
        // touch-mode handling run before the activity sees it.
        fun key(vararg k: Int) = k.forEach { for (act in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) window.dispatchInputEvent(KeyEvent(act, it)); idle() }
        // This key sequence must leave cold at 15.
        key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_ENTER)
        assertEquals(15, conf().cold)
        key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals("text", conf().scope("com.a").enh)
        // Back must restore the enh value the app had before, off, even though text had already
        // been saved.
        key(KeyEvent.KEYCODE_BACK)
        assertEquals("off", conf().scope("com.a").enh)
        // Five steps down followed by Enter close the screen without changing cold.
        repeat(5) { key(KeyEvent.KEYCODE_VOLUME_DOWN) }
        key(KeyEvent.KEYCODE_ENTER)
        assertEquals(15, conf().cold)
        assertTrue(a.isFinishing)
    }

    @Test fun sleepScreen() {
        // With pictures following the theme and the night qualifier set, the sleep picture is
        // drawn inverted.
        ConfigStore.save(app, Config(picturesFollowTheme = true))
        RuntimeEnvironment.setQualifiers("+night")
        fun start(purpose: Int) = Robolectric.buildActivity(SleepActivity::class.java,
            Intent(app, SleepActivity::class.java).putExtra("purpose", purpose)).setup()
        // The picture is the first child of the content view.
        fun image(a: SleepActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as PanelImage
        assertTrue(image(start(1).get()).inverted)
        val ctl = start(3); val img = image(ctl.get()); val before = img.bitmap
        // The powered-off broadcast swaps in a new bitmap object, still inverted, and logs that
        // the sleep screen was shown.
        app.sendBroadcast(Intent("com.dorlarex.epdsettings.SHOW_POWERED_OFF")); idle()
        assertNotSame(before, img.bitmap)
        assertTrue(img.inverted)
        assertTrue("SLEEP_SCREEN_SHOWN" in events())
        // Turning the screen on ends the activity.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idle()
        assertTrue(ctl.get().isFinishing)
    }

    @Test fun lockScreen() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Level 45 out of scale 50 must be shown as 45 × 100 / 50 = 90%.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        val a = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        assertTrue("Battery  \u00b7  90%" in texts(a.window.decorView))
        assertTrue("LOCK_SHOWN" in events())
        // Fifteen seconds without input log LOCK_IDLE.
        later(15_000)
        assertTrue("LOCK_IDLE" in events())
        // An upward drag of 200 px, from y 400 to y 200 within 50 ms, dismisses the lock screen.
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 400f, 0))
        a.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100f, 200f, 0))
        assertTrue(a.isFinishing)
    }

    @Test fun timeZone() {
        EinkEventService.tzSuggested = "Asia/Kolkata" // IANA's id; ICU's list holds Asia/Calcutta
        val a = Robolectric.buildActivity(TimeZoneActivity::class.java).setup().get()
        val list = find(a.window.decorView, ListView::class.java)!!
        // The suggested zone heads the list under ICU's id, and its row is tagged (suggested).
        assertEquals("Asia/Calcutta", (list.adapter.getItem(0) as TimeZoneActivity.Zone).id)
        assertTrue(texts(list.getChildAt(0)).first().endsWith("(suggested)"))
        // Accents and case are folded, and the filter applies after a short delay, which is why
        // the clock moves 200 ms before the list is read.
        find(a.window.decorView, EditText::class.java)!!.setText("zürich switzerland")
        later(200)
        assertEquals(listOf("Europe/Zurich"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as TimeZoneActivity.Zone).id })
        // Picking a zone logs TZ_SET with its id, marks a zone as picked and closes the screen.
        shadowOf(list).performItemClick(0)
        assertTrue("TZ_SET Europe/Zurich" in events())
        assertTrue(EinkEventService.tzPicked && a.isFinishing)
    }

    @Test fun liveWallpaper() {
        // The engine from onCreateEngine is driven directly. The holder below hands it a fresh
        // Canvas over the same 300 × 400 bitmap on every lock, and posting does nothing, so the
        // bitmap keeps whatever was drawn.
        val art = Robolectric.buildService(BooxWallpaper::class.java).create().get().onCreateEngine() as BooxWallpaper.Art
        val bmp = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        val holder = object : SurfaceHolder {
            override fun lockCanvas() = Canvas(bmp)
            override fun lockCanvas(dirty: Rect?) = Canvas(bmp)
            override fun unlockCanvasAndPost(canvas: Canvas) {}
            override fun addCallback(callback: SurfaceHolder.Callback?) {}
            override fun removeCallback(callback: SurfaceHolder.Callback?) {}
            override fun isCreating() = false
            override fun setType(type: Int) {}
            override fun setFixedSize(width: Int, height: Int) {}
            override fun setSizeFromLayout() {}
            override fun setFormat(format: Int) {}
            override fun setKeepScreenOn(screenOn: Boolean) {}
            override fun getSurface() = null
            override fun getSurfaceFrame() = Rect(0, 0, 300, 400)
        }
        art.onCreate(holder)
        art.draw(holder)
        // The still picture has mid grey at the centre and near white at the corner.
        assertEquals(Color.rgb(60, 60, 60), bmp.getPixel(150, 200))
        assertEquals(Color.rgb(240, 240, 240), bmp.getPixel(5, 5))
        // At half progress the animation puts black strokes somewhere in the centre column, and
        // the corner turns pure white.
        art.draw(holder, 0.5f)
        assertTrue((0 until 400).any { y -> bmp.getPixel(150, y) == Color.BLACK })
        assertEquals(Color.WHITE, bmp.getPixel(5, 5))
        // The surface as the host sizes it: every frame's strokes stay inside the box sent.
        art.surfaceHolder.surfaceFrame.set(0, 0, 300, 400)
        // box(true) logs ANIM_BOX followed by left, top, right and bottom; the last such line in
        // the feed is read.
        art.box(true)
        val (l, t, r, b) = events().lines().last { it.startsWith("ANIM_BOX") }.split(" ").drop(1).take(4).map { it.toInt() }
        val px = IntArray(300 * 400)
        // This draws 21 frames from 0 to 1 in steps of 0.05. Pixel index i lies at x = i % 300 and
        // y = i / 300, and every black pixel must fall inside the box, edges included.
        for (f in 0..20) {
            art.draw(holder, f / 20f); bmp.getPixels(px, 0, 300, 0, 0, 300, 400)
            assertTrue(px.indices.all { px[it] != Color.BLACK || (it % 300 in l..r && it / 300 in t..b) })
        }
        // The turn setting is stored, so once it is set off, turns reads false.
        BooxWallpaper.setTurns(app, false)
        assertFalse(BooxWallpaper.turns(app))
    }

    /**
     * With HostWallpapers in place, applying must put the still picture on the home screen, a
     * white lock screen and BooxWallpaper as the live wallpaper.
     */
    @Test @org.robolectric.annotation.Config(shadows = [HostWallpapers::class]) fun wallpaperReceiver() {
        WallpaperReceiver().onReceive(app, Intent("com.dorlarex.epdsettings.APPLY_WALLPAPER"))
        assertEquals(Color.rgb(60, 60, 60), HostWallpapers.shown[WallpaperManager.FLAG_SYSTEM]!!.getPixel(150, 200))
        assertEquals(Color.WHITE, HostWallpapers.shown[WallpaperManager.FLAG_LOCK]!!.getPixel(1, 1))
        assertEquals(ComponentName(app, BooxWallpaper::class.java), HostWallpapers.live)
    }
}

/** The host's wallpaper service: Robolectric's own WallpaperManager shadow can't load on SDK 35. */
@Implements(WallpaperManager::class)
class HostWallpapers {
    /**
     * shown keeps the last bitmap for each flag and live keeps the last component; both are static
     * and are never cleared here.
     */
    companion object { val shown = mutableMapOf<Int, Bitmap>(); var live: ComponentName? = null }
    /**
     * Streams are decoded and handed on, so both setters record their bitmaps the same way.
     */
    @Implementation fun setStream(s: InputStream, r: Rect?, backup: Boolean, which: Int) =
        setBitmap(BitmapFactory.decodeStream(s), r, backup, which)
    @Implementation fun setBitmap(b: Bitmap, r: Rect?, backup: Boolean, which: Int): Int {
        // A which that holds both flags stores the same bitmap under each of them.
        for (f in listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK)) if (which and f != 0) shown[f] = b
        // 1 is returned as the wallpaper id that the real call hands back.
        return 1
    }
    @Implementation fun setWallpaperComponent(c: ComponentName): Boolean { live = c; return true }
    /**
     * Calls that need no record do nothing or report no colours.
     */
    @Implementation fun suggestDesiredDimensions(w: Int, h: Int) {}
    @Implementation fun getWallpaperColors(which: Int): WallpaperColors? = null
}
