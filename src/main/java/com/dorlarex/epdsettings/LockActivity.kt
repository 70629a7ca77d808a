/*
 * Shows a full-screen lock screen above the keyguard, built in code as one vertical LinearLayout
 * coloured through Ink. A single receiver, registered in onCreate and unregistered in onDestroy,
 * fills the battery line and finishes the activity when the screen turns off. Touch handling arms
 * a gesture in downY, and an upward drag past the threshold calls unlock, which hands over to the
 * system keyguard or simply finishes. The idle runnable on the main-thread handler is rescheduled
 * by onResume and each ACTION_DOWN, and cancelled by onPause and unlock.
 */
package com.dorlarex.epdsettings

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView

/**
 * Full-screen lock screen: date, large clock and a battery line.
 * Swiping up hands over to the system keyguard if the device is still locked;
 * after 15 s without a touch a LOCK_IDLE event is emitted.
 */
class LockActivity : Activity() {

    /**
     * Assigned in onCreate before the receiver is registered, so onReceive never touches it
     * uninitialised.
     */
    private lateinit var status: TextView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fires once per schedule; callers always removeCallbacks before postDelayed, so at most one
     * copy is pending.
     */
    private val idle = Runnable { EinkEventService.emit(this, "LOCK_IDLE") }
    /**
     * Negative means no gesture is armed; onTouchEvent only sets it on ACTION_DOWN, whose y is
     * never negative.
     */
    private var downY = -1f
    /**
     * Battery-changed is a sticky broadcast, so the receiver gets the current battery state right
     * after registering and the line is filled without waiting for a change.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> finish()
                Intent.ACTION_BATTERY_CHANGED ->
                    status.text = batteryLine(intent)
            }
        }
    }

    /**
     * Converts dp to whole pixels, truncating; at density 2.0, dp(90) gives 180 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Getters re-read Ink on every access instead of caching a colour.
     */
    private val ink: Int get() = Ink.fg(this)
    private val paper: Int get() = Ink.bg(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        // Zero animations so the screen appears in one redraw.
        overridePendingTransition(0, 0)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(paper)
            setPadding(dp(40), dp(140), dp(40), dp(56))
        }

        // Date — small caps, airy
        root.addView(TextClock(this).apply {
            format12Hour = "EEEE, MMMM d"
            format24Hour = "EEEE, MMMM d"
            textSize = 18f
            setTextColor(ink)
            letterSpacing = 0.18f
            isAllCaps = true
            gravity = Gravity.CENTER
        })

        // Clock — huge, light weight
        root.addView(TextClock(this).apply {
            format12Hour = "h:mm"
            format24Hour = "HH:mm"
            textSize = 150f
            setTextColor(ink)
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            includeFontPadding = false
            gravity = Gravity.CENTER
        })

        // Rule
        root.addView(View(this).apply {
            setBackgroundColor(ink)
            layoutParams = LinearLayout.LayoutParams(dp(56), dp(2)).apply {
                topMargin = dp(20); bottomMargin = dp(20)
            }
        })

        // Battery line
        status = TextView(this).apply {
            textSize = 18f
            setTextColor(ink)
            letterSpacing = 0.06f
            gravity = Gravity.CENTER
        }
        root.addView(status)

        // Spacer pushes the hint toward the bottom
        root.addView(View(this), LinearLayout.LayoutParams(0, 0, 1f))

        // Swipe hint
        root.addView(TextView(this).apply {
            text = "\u2303"   // ⌃
            textSize = 30f
            setTextColor(ink)
            gravity = Gravity.CENTER
        })
        root.addView(TextView(this).apply {
            text = "SWIPE UP TO UNLOCK"
            textSize = 15f
            setTextColor(ink)
            letterSpacing = 0.2f
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(24))
        })
        root.addView(View(this).apply {
            setBackgroundColor(ink)
            layoutParams = LinearLayout.LayoutParams(dp(120), dp(4))
        })
        setContentView(root)

        registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        })
    }

    private fun batteryLine(i: Intent): String {
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Integer division truncates: level 45 on scale 50 gives 90, and level 199 on scale 200
        // gives 99.
        val pct = if (level >= 0) level * 100 / scale else -1
        return when {
            // Full is tested before charging so a full, plugged-in battery shows no percentage.
            status == BatteryManager.BATTERY_STATUS_FULL -> "Fully charged"
            status == BatteryManager.BATTERY_STATUS_CHARGING -> "Charging  \u00b7  $pct%"
            pct >= 0 -> "Battery  \u00b7  $pct%"
            else -> ""
        }
    }

    /**
     * Empty override swallows the back key so it never finishes the activity.
     */
    override fun onBackPressed() {}   // back button can't escape the lock

    // Swipe up by more than 90 dp unlocks; each touch restarts the idle timer.
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = e.y
                handler.removeCallbacks(idle)
                handler.postDelayed(idle, 15_000)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Resetting downY before unlock stops a later MOVE or the closing UP of the same
                // drag from calling unlock again.
                if (downY >= 0 && downY - e.y > dp(90)) {
                    downY = -1f
                    unlock()
                }
            }
        }
        // Returning true for every event, including ACTION_DOWN, keeps the MOVE and UP events of
        // the gesture coming to this method.
        return true
    }

    private fun unlock() {
        // Cancelled first so LOCK_IDLE cannot fire after the user has started unlocking.
        handler.removeCallbacks(idle)
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        if (!km.isKeyguardLocked) { finish(); return }   // already unlocked: no prompt
        // Still locked: let the system keyguard ask for the credential.
        km.requestDismissKeyguard(this, null)
        // Finishes right after the request, without waiting for a result, since no callback is
        // passed.
        finish()
    }

    override fun onResume() {
        super.onResume()
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        // Runs before LOCK_SHOWN, so the event is only emitted while the device is really locked.
        if (!km.isKeyguardLocked) { finish(); return }
        EinkEventService.emit(this, "LOCK_SHOWN")
        handler.removeCallbacks(idle)
        handler.postDelayed(idle, 15_000)
    }

    override fun onPause() {
        handler.removeCallbacks(idle)
        super.onPause()
    }

    override fun onDestroy() {
        // Exceptions from unregistering are swallowed so super.onDestroy always runs.
        try { unregisterReceiver(receiver) } catch (e: Exception) {}
        super.onDestroy()
    }
}
