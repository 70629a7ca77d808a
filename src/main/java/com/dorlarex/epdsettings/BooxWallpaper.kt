package com.dorlarex.epdsettings

import android.app.WallpaperColors
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

/**
 * A turn may start up to 15 s after the screen comes on; a later screen-on opens a fresh window.
 */
private const val WAKE_WINDOW_MS = 15_000L
/**
 * If this boot has had no turn yet, a turn may start up to 3 minutes after the engine is created.
 */
private const val BOOT_WINDOW_MS = 180_000L
/**
 * Wait after becoming visible before trying to start a turn.
 */
private const val TURN_DELAY_MS = 2_400L
/**
 * 4200 ms at 120 ms a frame is about 35 frames per turn.
 */
private const val TURN_MS = 4_200L
private const val FRAME_MS = 120L
private const val STILL_AFTER_MS = 250L

/**
 * The home-screen wallpaper. Shows the bundled (or user-picked) picture, inverted or
 * swapped for the dark variant in dark theme, and after boot or screen-on plays one
 * turn of the wire-frame figure from `robot_wire` when [turns] is enabled.
 */
class BooxWallpaper : WallpaperService() {

    /**
     * Each new engine replaces the shared reference, so refresh() and reload() reach only the
     * newest one.
     */
    override fun onCreateEngine(): Engine = Art().also { live = it }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A theme switch can change whether the picture is shown inverted.
        live?.update()
    }

    inner class Art : Engine() {
        private var art: Bitmap? = null
        private var dark: Bitmap? = null // dark variant, loaded on first use in dark theme
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        private var artLight = true     // is the art itself light?
        private var shownInverted = false // what is actually on screen right now (theme + art)
        private var turnStart = 0L          // uptimeMillis the current turn began; 0 = between turns

        /**
         * If the resource can't be read or parsed, this stays null: no turn starts and no box is
         * sent.
         */
        private val wire: Wire? by lazy {
            try {
                resources.openRawResource(R.raw.robot_wire).use { Wire.read(it.readBytes().decodeToString()) }
            } catch (_: Exception) { null }
        }
        private val ui = Handler(Looper.getMainLooper())
        private val ink = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = false
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        // elapsedRealtime until which a turn may still start; 0 = no turn pending.
        var dueUntil = 0L

        // Whether an ANIM_BOX has been sent and not yet cleared.
        private var boxSent = false

        // One animation frame of the turn; reschedules itself until TURN_MS has passed.
        private val tick = object : Runnable {
            override fun run() {
                if (turnStart == 0L) return
                val t = (SystemClock.uptimeMillis() - turnStart).toFloat()
                if (t >= TURN_MS) {
                    // Finished: paint the final frame, clear the box, then the still picture.
                    turnStart = 0L
                    draw(surfaceHolder, 1f)
                    box(false)
                    // still checks turnStart, so a turn begun during this delay is not painted
                    // over.
                    ui.postDelayed(still, STILL_AFTER_MS)
                } else {
                    // Progress fraction, e.g. 2100 ms in gives 0.5.
                    draw(surfaceHolder, t / TURN_MS)
                    ui.postDelayed(this, FRAME_MS)
                }
            }
        }

        // Repaints the picture once a turn is over.
        private val still = Runnable { if (turnStart == 0L) draw(surfaceHolder) }

        // Screen-on opens a short window for a turn; screen-off closes it.
        private val wake = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                dueUntil = if (i.action == Intent.ACTION_SCREEN_ON)
                    SystemClock.elapsedRealtime() + WAKE_WINDOW_MS else 0L
            }
        }

        // Starts a turn if one is due, remembering the boot it ran in.
        private val begin = Runnable {
            if (!isVisible || custom || wire == null || !turns(this@BooxWallpaper)) return@Runnable
            // dueUntil is on the elapsedRealtime clock, while turnStart uses uptimeMillis.
            if (SystemClock.elapsedRealtime() > dueUntil || dueUntil == 0L) return@Runnable
            // One turn per window.
            dueUntil = 0L
            // Recorded before the turn runs, so a cut-short turn still counts for this boot's
            // window.
            getSharedPreferences("wallpaper", MODE_PRIVATE).edit().putInt("turned_boot", bootCount()).apply()
            turnStart = SystemClock.uptimeMillis()
            box(true)
            tick.run()
        }

        // Sends (left, top, right, bottom) of the figure on the launcher's surface, or clears it.
        fun box(on: Boolean) {
            val wire = wire ?: return
            if (!on) {
                if (!boxSent) return
                boxSent = false
                EinkEventService.emit(this@BooxWallpaper, "ANIM_BOX off")
                return
            }
            val f = surfaceHolder.surfaceFrame
            val w = f.width().toFloat(); val h = f.height().toFloat()
            // Square or landscape surfaces get no box.
            if (w <= 0 || w >= h) return // no surface, or not portrait
            // Same scale and offset as draw(), so the box and the strokes agree.
            val s = maxOf(w / wire.size, h / wire.size)
            val ox = (w - wire.size * s) / 2f; val oy = (h - wire.size * s) / 2f
            val bounds = wire.bounds()
            val l = maxOf(0, (bounds.left * s + ox).toInt() - 8)
            val t = maxOf(0, (bounds.top * s + oy).toInt() - 8)
            val r = minOf(w.toInt(), (ox + bounds.right * s).toInt() + 8)
            val b = minOf(h.toInt(), (oy + bounds.bottom * s).toInt() + 8)
            boxSent = true
            EinkEventService.emit(this@BooxWallpaper, "ANIM_BOX $l $t $r $b com.android.launcher3")
        }

        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            load()
            shownInverted = ThemePictures.inverted(this@BooxWallpaper, artLight)
            // Paired with the empty onOffsetsChanged: the picture never scrolls with the home
            // pages.
            setOffsetNotificationsEnabled(false)
            notifyColorsChanged()
            registerReceiver(wake, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }, Context.RECEIVER_NOT_EXPORTED)
            // No turn yet in this boot: allow one within the boot window.
            if (getSharedPreferences("wallpaper", MODE_PRIVATE).getInt("turned_boot", -1) != bootCount())
                dueUntil = SystemClock.elapsedRealtime() + BOOT_WINDOW_MS
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = draw(holder)
        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) = draw(holder)

        override fun onVisibilityChanged(visible: Boolean) {
            // Nothing queued may outlive the visibility it was scheduled for.
            ui.removeCallbacks(begin); ui.removeCallbacks(tick); ui.removeCallbacks(still)
            if (visible) {
                // A fresh visibility period starts with no turn running; begin decides whether one
                // runs.
                turnStart = 0L
                update()
                ui.postDelayed(begin, TURN_DELAY_MS)
                return
            }
            // No turn running means nothing on screen needs undoing.
            if (turnStart == 0L) return
            // A turn cut short: clear the box and put the picture back.
            turnStart = 0L
            box(false)
            draw(surfaceHolder)
        }

        override fun onOffsetsChanged(x: Float, y: Float, xs: Float, ys: Float, xp: Int, yp: Int) {}

        private fun load() {
            val picked = UserPictures.wallpaperBitmap(this@BooxWallpaper)
            // A user picture disables turns and the dark variant.
            custom = picked != null
            art = picked ?: resources.openRawResource(R.raw.wallpaper).use { BitmapFactory.decodeStream(it) }
            // Undecodable art counts as light.
            artLight = (art?.let { ThemePictures.light(it) }) ?: true
        }

        fun reload() {
            val before = art
            load()
            // Recycle only a replaced bitmap; recycling the one still held would break drawing.
            if (before != art) before?.recycle()
            shownInverted = ThemePictures.inverted(this@BooxWallpaper, artLight)
            draw(surfaceHolder)
            notifyColorsChanged()
        }

        fun update() {
            val nowInverted = ThemePictures.inverted(this@BooxWallpaper, artLight)
            // Compare before overwriting shownInverted.
            val colorsChanged = nowInverted != shownInverted
            shownInverted = nowInverted
            draw(surfaceHolder)
            // Home-screen surfaces only re-read icon colors when the wallpaper says it changed.
            if (colorsChanged) notifyColorsChanged()
        }

        // Paints the picture, or the wire figure at turn progress `t` (0..1) when given.
        // lockCanvas can throw on a surface that is already gone.
        fun draw(h: SurfaceHolder, t: Float? = null) {
            val canvas = try { h.lockCanvas() } catch (_: Exception) { null } ?: return
            try {
                // Cleared every frame so wire frames don't pile up.
                canvas.drawColor(if (shownInverted) Color.BLACK else Color.WHITE)
                val w = canvas.width.toFloat(); val hh = canvas.height.toFloat()
                val wire = wire
                if (t != null && wire != null) {
                    // Scaled to cover the canvas, centred.
                    val s = maxOf(w / wire.size, hh / wire.size)
                    canvas.translate((w - wire.size * s) / 2f, (hh - wire.size * s) / 2f)
                    canvas.scale(s, s)
                    // Eased full turn.
                    val yaw = wire.yaw + 360 * (1 - Math.cos(Math.PI * t)) / 2
                    ink.color = if (shownInverted) Color.WHITE else Color.BLACK
                    wire.draw(canvas, ink, yaw)
                    // The finally block still posts the canvas.
                    return
                }
                // The bundled picture has a dark variant; a custom picture is inverted instead.
                val dark = if (shownInverted && !custom) dark() else null
                val bmp = dark ?: art ?: return
                // Set every time because the paint is shared; a stale filter would invert the dark
                // variant too.
                paint.colorFilter = if (shownInverted && dark == null)
                    ThemePictures.invert else null
                // Cover scale, e.g. 1200x1600 on 1080x1920: s = 1.2, drawn 1440x1920 and shifted
                // 180 px left.
                val s = maxOf(w / bmp.width, hh / bmp.height)
                canvas.drawBitmap(bmp, Matrix().apply {
                    setScale(s, s)
                    postTranslate((w - bmp.width * s) / 2f, (hh - bmp.height * s) / 2f)
                }, paint)
            } finally {
                h.unlockCanvasAndPost(canvas)
            }
        }

        override fun onComputeColors(): WallpaperColors = art?.let {
            // Inverted light art reads as dark, inverted dark art as light; hints follow what is
            // on screen.
            if (shownInverted) {
                if (artLight) WallpaperColors(Color.valueOf(Color.BLACK), null, null, WallpaperColors.HINT_SUPPORTS_DARK_THEME)
                else WallpaperColors(Color.valueOf(Color.WHITE), null, null, WallpaperColors.HINT_SUPPORTS_DARK_TEXT)
            } else WallpaperColors.fromBitmap(it)
        } ?: if (shownInverted)
            WallpaperColors(Color.valueOf(Color.BLACK), null, null, WallpaperColors.HINT_SUPPORTS_DARK_THEME)
        else WallpaperColors(Color.valueOf(Color.WHITE), null, null, WallpaperColors.HINT_SUPPORTS_DARK_TEXT)

        private var custom = false

        private fun dark(): Bitmap? {
            // A failed load leaves null, so the load is tried again on the next draw.
            if (dark == null) dark = try {
                resources.openRawResource(R.raw.wallpaper_dark).use { BitmapFactory.decodeStream(it) }
            } catch (_: Exception) { null }
            return dark
        }

        private fun bootCount() =
            Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, 0)

        override fun onDestroy() {
            // Throws if the receiver was never registered; ignored so teardown continues.
            try { unregisterReceiver(wake) } catch (_: Exception) {}
            ui.removeCallbacks(begin); ui.removeCallbacks(tick); ui.removeCallbacks(still)
            turnStart = 0L
            box(false)
            // Only clear the shared reference if it still points at this engine.
            if (live === this) live = null
            // Callbacks are already removed, so no queued draw touches the recycled bitmaps.
            art?.recycle(); art = null
            dark?.recycle(); dark = null
            super.onDestroy()
        }
    }

    companion object {
        // The most recently created engine.
        @Volatile
        var live: Art? = null
        fun refresh() { live?.update() }
        fun reload() { live?.reload() }

        /**
         * Turns are on unless turned off.
         */
        fun turns(c: Context) = c.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).getBoolean("turn", true)
        fun setTurns(c: Context, on: Boolean) =
            c.getSharedPreferences("wallpaper", Context.MODE_PRIVATE).edit().putBoolean("turn", on).apply()
    }
}
