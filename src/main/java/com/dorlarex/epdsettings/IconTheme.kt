/*
 * Tracks the night bit of the UI mode and, when it changes, disables then re-enables a launcher
 * alias so the icon is redrawn. start records the current mode once, and install also registers
 * for configuration changes, which feed configChanged. A redraw is posted 2 s later on the main
 * thread, and a newer change cancels the pending one, so only the last toggle in a burst redraws.
 */
package com.dorlarex.epdsettings

import android.app.Application
import android.content.ComponentCallbacks
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper

/** Follow the system day/night: toggling the launcher activity-alias
 *  (IconRefresh) makes the launcher re-render the icon. Debounced. */
object IconTheme {
    private const val ALIAS = "com.dorlarex.epdsettings.IconRefresh"
    private val main = Handler(Looper.getMainLooper())
    private var night = -1 // UI_MODE_NIGHT_* nibble; -1 until first seen
    private var pending: Runnable? = null

    fun start(ctx: Context) {
        if (night < 0) night = ctx.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK
    }

    /** Live theme following via configuration callbacks on the Application. */
    fun install(app: Application) {
        start(app)
        app.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(c: Configuration) = configChanged(app, c)
            @Deprecated("") override fun onLowMemory() {}
        })
    }

    fun configChanged(ctx: Context, c: Configuration) {
        val n = c.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // The first observed mode only sets the baseline and triggers no redraw.
        if (night < 0) { night = n; return }
        if (n == night) return
        night = n
        val app = ctx.applicationContext // long-lived context for the delayed redraw
        pending?.let { main.removeCallbacks(it) } // debounce rapid toggles
        pending = Runnable { pending = null; redraw(app) }
        main.postDelayed(pending!!, 2000)
    }

    private fun redraw(ctx: Context) {
        val cn = ComponentName(ctx.packageName, ALIAS)
        try {
            // DONT_KILL_APP keeps the process running across both toggles; any failure is
            // swallowed.
            ctx.packageManager.setComponentEnabledSetting(
                cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP)
            ctx.packageManager.setComponentEnabledSetting(
                cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP)
        } catch (_: Exception) {}
    }
}
