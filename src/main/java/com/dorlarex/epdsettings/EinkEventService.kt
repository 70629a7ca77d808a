package com.dorlarex.epdsettings

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Path
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * The app's accessibility service and its line to the bridge. The event feed is a file in
 * [Store.dir] that the bridge reads; the service itself swipes for the scroll commands, takes
 * screenshots and shows the scroll buttons and tap zones over the app in front.
 */
class EinkEventService : AccessibilityService() {
    private var observer: ConfigFileObserver? = null
    private var buttons: View? = null
    private var zones: List<View> = emptyList()
    /** The package in front, from the window events. */
    private var front = "*"

    private val wm get() = getSystemService(WINDOW_SERVICE) as WindowManager
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        observer = ConfigFileObserver(this, Store.dir(this).path).also { it.startWatching() }
        refreshScrollButtons()
        refreshTapZones()
    }

    override fun onAccessibilityEvent(e: AccessibilityEvent) {
        if (e.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
            e.packageName?.toString()?.takeIf { it.isNotEmpty() }?.let { front = it }
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean { stop(); return super.onUnbind(intent) }

    override fun onDestroy() { stop(); super.onDestroy() }

    private fun stop() {
        observer?.stopWatching(); observer = null
        buttons?.let { wm.removeView(it) }; buttons = null
        zones.forEach { wm.removeView(it) }; zones = emptyList()
        if (instance === this) instance = null
    }

    private fun overlay(w: Int, h: Int, gravity: Int) = WindowManager.LayoutParams(
        w, h, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
    ).also { it.gravity = gravity }

    /** Up and down buttons at the right edge while scroll_buttons is on. */
    fun refreshScrollButtons() {
        val on = ConfigStore.load(this).scrollButtons
        if (on == (buttons != null)) return
        if (!on) { wm.removeView(buttons); buttons = null; return }
        val v = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ink.bg(this@EinkEventService))
            for ((label, down) in listOf("▲" to false, "▼" to true)) addView(TextView(context).apply {
                text = label; textSize = 28f; gravity = Gravity.CENTER
                setTextColor(Ink.fg(this@EinkEventService))
                setPadding(dp(12), dp(12), dp(12), dp(12))
                setOnClickListener { scroll(down, front) }
            })
        }
        wm.addView(v, overlay(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.CENTER_VERTICAL))
        buttons = v
    }

    /** Strips along the left (back a page) and right (on a page) edges while tap_zones is on. */
    fun refreshTapZones() {
        val on = ConfigStore.load(this).tapZones
        if (on == zones.isNotEmpty()) return
        if (!on) { zones.forEach { wm.removeView(it) }; zones = emptyList(); return }
        zones = listOf(Gravity.START to false, Gravity.END to true).map { (side, down) ->
            View(this).apply {
                setBackgroundColor(Color.TRANSPARENT)
                setOnClickListener { scroll(down, front) }
                wm.addView(this, overlay(dp(48), WindowManager.LayoutParams.MATCH_PARENT, side))
            }
        }
    }

    companion object {
        /** The connected service, or null. */
        @Volatile var instance: EinkEventService? = null
        /** The app, for the commands that come with no context; set by [EInkApp]. */
        var app: Context? = null
        /** The zone the bridge's state suggests, or null. */
        var tzSuggested: String? = null
        /** Set once the person picked a zone in [TimeZoneActivity]. */
        var tzPicked = false

        private const val FEED = "events"
        private const val FEED_LIMIT = 64 * 1024L
        private const val FEED_QUIET_MS = 2_000L
        private const val SHADE_CLOSE_MS = 800L
        private val main = Handler(Looper.getMainLooper())

        fun running() = instance != null

        /** Appends one line to the bridge's event feed, first trimming a feed that the bridge has
         *  had time to read. */
        @Synchronized fun emit(ctx: Context, line: String) {
            try {
                val f = Store.file(ctx, FEED)
                trimEventFeed(f, FEED_LIMIT, System.currentTimeMillis() - f.lastModified(), FEED_QUIET_MS)
                f.appendText("$line\n")
            } catch (_: Exception) {}
        }

        fun toast(ctx: Context, text: String) {
            val app = ctx.applicationContext
            main.post { Toast.makeText(app, text, Toast.LENGTH_SHORT).show() }
        }

        /** One swipe by the scope's scroll distance of the screen, less header and footer. */
        fun scroll(down: Boolean, pkg: String) {
            val s = instance ?: return
            val c = ConfigStore.load(s)
            val dm = s.resources.displayMetrics
            val usable = dm.heightPixels - c.scrollHeaderPx - c.scrollFooterPx
            val dist = usable * c.scope(pkg).scrollPct / 100f
            val mid = c.scrollHeaderPx + usable / 2f
            val x = dm.widthPixels / 2f
            // Scrolling down moves the finger up.
            val from = if (down) mid + dist / 2 else mid - dist / 2
            val path = Path().apply { moveTo(x, from); lineTo(x, if (down) from - dist else from + dist) }
            s.dispatchGesture(GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(path, 0, 400)).build(), null, null)
        }

        /** True when the running service will take a screenshot once the shade has closed. */
        fun screenshotSoon(): Boolean {
            val s = instance ?: return false
            s.performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)
            main.postDelayed({ s.performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT) }, SHADE_CLOSE_MS)
            return true
        }

        private fun ctx(): Context? = instance ?: app

        fun coverRenew() { ctx()?.let { emit(it, "COVER_RENEW") } }

        fun coverSleep(armed: Boolean) { ctx()?.let { emit(it, if (armed) "COVER_SLEEP armed" else "COVER_SLEEP") } }

        /** Re-reads the bridge's state and brings the wallpaper, the overlays and the suggested
         *  zone in line with it. */
        fun stateSync() {
            val ctx = ctx() ?: return
            val st = try { BridgeStateParser(Store.file(ctx, "state").readLines()) } catch (_: Exception) { emptyMap() }
            st["tz"]?.takeIf { it.isNotBlank() }?.let { tzSuggested = it }
            BooxWallpaper.refresh()
            instance?.refreshScrollButtons()
            instance?.refreshTapZones()
        }
    }
}
