package com.dorlarex.epdsettings

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

// Full-screen picture shown while the device sleeps, restarts or powers down. It finishes as soon
// as the screen turns off or on.
class SleepActivity : Activity() {

    private var image: PanelImage? = null
    /**
     * Set by the first swap, so the broadcast and the 5 s timer cannot both swap.
     */
    private var poweredOff = false

    private val showPoweredOff = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) = swapToPoweredOff("bridge")
    }

    private fun swapToPoweredOff(why: String) {
        // Only the first request (broadcast or timer) swaps the picture.
        val image = this.image
        // Image is null until onCreate has set the view.
        if (image == null || poweredOff) return
        poweredOff = true
        // The user's powered-off picture, else the built-in one.
        val bm = UserPictures.poweredOffBitmap(this) ?: raw(R.raw.powered_off)
        image.inverted = bm?.let { ThemePictures.offInverted(this, ThemePictures.light(it)) } ?: false
        image.bitmap = bm
        // Report once the new frame has been committed.
        image.viewTreeObserver.registerFrameCommitCallback { EinkEventService.emit(this, "POWERED_OFF_SHOWN $why") }
        image.invalidate()
    }

    private fun raw(id: Int): Bitmap? = BitmapFactory.decodeResource(resources, id, BitmapFactory.Options().apply {
        // Decode at the resource's own pixel size, without density scaling.
        inScaled = false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show above the lock screen, full screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // No transition animation.
        overridePendingTransition(0, 0)
        val img = PanelImage(this)
        // Picture by purpose: 2 restarting, 3 powering down, 4 powered off, anything else sleep.
        val purpose = intent.getIntExtra("purpose", 1)
        img.bitmap = when (purpose) {
            2 -> raw(R.raw.restarting)
            3 -> raw(R.raw.powerdown)
            4 -> UserPictures.poweredOffBitmap(this) ?: raw(R.raw.powered_off)
            else -> raw(R.raw.screen_off)
        }
        // Purposes 1 and 5 follow the theme's inversion, and 4 the powered-off rule; others show
        // the picture as is.
        if (purpose == 1 || purpose == 5) img.inverted =
            img.bitmap?.let { ThemePictures.inverted(this, ThemePictures.light(it)) } ?: false
        if (purpose == 4) img.inverted =
            img.bitmap?.let { ThemePictures.offInverted(this, ThemePictures.light(it)) } ?: false
        setContentView(img)
        image = img
        // While powering down, swap to the powered-off picture on the broadcast, or after 5 s at the latest.
        if (purpose == 3) {
            val actionsFilter = IntentFilter("com.dorlarex.epdsettings.SHOW_POWERED_OFF")
            // From Android 13 the export flag must be given; it is exported so SHOW_POWERED_OFF
            // may come from another app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(showPoweredOff, actionsFilter, RECEIVER_EXPORTED)
            else registerReceiver(showPoweredOff, actionsFilter)
            img.postDelayed({ swapToPoweredOff("timer") }, 5000)
        }
        // Hide the system bars.
        window.decorView.windowInsetsController?.let {
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
            it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        }
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // Screen on and off broadcasts reach only receivers registered at run time; either one
        // finishes the activity.
        registerReceiver(wake, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        })
    }

    private val wake = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != Intent.ACTION_SCREEN_OFF && intent.action != Intent.ACTION_SCREEN_ON) return
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Emitted on every resume, not only the first.
        EinkEventService.emit(this, "SLEEP_SCREEN_SHOWN")
    }

    override fun onDestroy() {
        // unregisterReceiver throws for a receiver that is not registered; showPoweredOff is
        // registered only for purpose 3.
        try {
            unregisterReceiver(wake)
        } catch (e: Exception) {
        }
        try {
            unregisterReceiver(showPoweredOff)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    // Back does nothing on the sleep screen.
    override fun onBackPressed() {
    }

}
