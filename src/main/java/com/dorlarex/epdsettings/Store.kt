package com.dorlarex.epdsettings

import android.content.Context
import java.io.File

/** The folder shared with the bridge: epd.conf, its history, state, btnlog, the event feed and the
 *  user's pictures. Device-protected, so the bridge and the lock screen read it before unlock. */
object Store {
    fun dir(ctx: Context): File =
        ctx.createDeviceProtectedStorageContext().filesDir.also { it.mkdirs() }

    fun file(ctx: Context, name: String) = File(dir(ctx), name)

    /** Asks the bridge for one whole-screen clean: it watches this file's writes. */
    fun touchRefresh(ctx: Context) {
        try { file(ctx, "refresh").writeText("${System.currentTimeMillis()}\n") } catch (_: Exception) {}
    }
}
