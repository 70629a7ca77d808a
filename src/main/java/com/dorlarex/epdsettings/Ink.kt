package com.dorlarex.epdsettings

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Window
import android.view.WindowInsetsController

/** Day/night ink inversion for eink chrome. Alpha is preserved. */
object Ink {
    fun night(ctx: Context) =
        ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    /** A color as it looks on screen at the current time of day. */
    fun of(ctx: Context, day: Int): Int {
        if (!night(ctx)) return day
        // Each RGB channel is inverted and alpha is kept, so 0xFF202020 becomes 0xFFDFDFDF.
        return Color.argb(
            Color.alpha(day), 255 - Color.red(day), 255 - Color.green(day), 255 - Color.blue(day))
    }

    fun fg(ctx: Context) = of(ctx, Color.BLACK)
    fun bg(ctx: Context) = of(ctx, Color.WHITE)

    /** Status bar icons: dark by day, light at night. */
    fun bars(window: Window, ctx: Context) {
        // The mask limits the change to the light-status-bar bit; it is skipped when there is no
        // insets controller.
        window.insetsController?.setSystemBarsAppearance(
            if (night(ctx)) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
    }
}
