package com.dorlarex.epdsettings

import android.content.Context
import android.content.Intent
import android.net.Uri

// Reads the updater's current notice from its content provider, keeps the
// last one seen, and opens the updater's system-update screen.
object UpdateNotice {
    private val SOURCE =
        Uri.parse("content://com.dorlarex.updater.notice")
    private const val UPDATER = "com.dorlarex.updater"
    private const val PREFS = "update_notice"
    private const val KEY = "text"

    // Device-protected storage, so the saved notice is readable before the
    // user unlocks the device.
    private fun prefs(ctx: Context) = ctx.createDeviceProtectedStorageContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing value reads as "".
     */
    fun last(ctx: Context): String = prefs(ctx).getString(KEY, "") ?: ""

    // Asks the updater's provider for its notice (first line, trimmed, at
    // most 80 characters) and saves it when it changed. Any failure reads
    // as "", which is saved as well.
    fun ask(ctx: Context): String {
        val fresh = try {
            // A null bundle or a missing key below yields "".
            val extras = ctx.contentResolver.call(SOURCE, "notice", null, null)
            extras?.getString(KEY)?.lineSequence()?.firstOrNull()?.trim()?.take(80) ?: ""
        } catch (e: Exception) {
            ""
        }
        // Writes only on change. apply() saves asynchronously.
        if (fresh != last(ctx)) prefs(ctx).edit().putString(KEY, fresh).apply()
        return fresh
    }

    /**
     * Restricted to the updater's package. NEW_TASK lets a non-activity context start it. If the
     * start fails, nothing happens.
     */
    fun open(ctx: Context) {
        try {
            ctx.startActivity(
                Intent("android.settings.SYSTEM_UPDATE_SETTINGS")
                    .setPackage(UPDATER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
        }
    }
}
