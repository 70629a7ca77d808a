package com.dorlarex.epdsettings

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.util.Log

/**
 * Applies the bundled wallpaper to home and lock through WallpaperManager, selects the
 * BooxWallpaper live wallpaper component, and sets a plain lock wallpaper.
 */
class WallpaperReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val wm = WallpaperManager.getInstance(context)
            val res = context.resources
            // Read the intrinsic size first, then push the bundled image as a stream
            // to both home and lock with that size as the visible frame.
            val ropts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // inJustDecodeBounds only fills outWidth/outHeight, and the stream is used up, so it
            // is reopened below.
            res.openRawResource(R.raw.wallpaper).use { BitmapFactory.decodeStream(it, null, ropts) }
            val frame = Rect(0, 0, ropts.outWidth, ropts.outHeight)
            // true allows backup.
            res.openRawResource(R.raw.wallpaper).use { wm.setStream(it, frame, true, WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK) }
            wm.suggestDesiredDimensions(ropts.outWidth, ropts.outHeight)

            // Nested so a failed reflective call still leaves the lock wallpaper to be set.
            try {
                // setWallpaperComponent is a system API, so reach it through reflection.
                WallpaperManager::class.java
                    .getMethod("setWallpaperComponent", ComponentName::class.java)
                    .invoke(wm, ComponentName(context, BooxWallpaper::class.java))
                Log.i("EpdWallpaper", "live wallpaper component set")
            } catch (e: Exception) {
                Log.e("EpdWallpaper", "setWallpaperComponent failed (not privileged?)", e)
            }
            // The lock screen has its own wallpaper slot: black at night, white by day.
            setLock(context, Ink.night(context))
            Log.i("EpdWallpaper", "home wallpaper + white lock wallpaper applied through the wallpaper service")
            // Either result may be null.
            val sys = wm.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
            val lock = wm.getWallpaperColors(WallpaperManager.FLAG_LOCK)
            Log.i("EpdWallpaper", "system colors: $sys lock colors: $lock")
        } catch (e: Exception) {
            Log.e("EpdWallpaper", "failed", e)
        }
    }

    companion object {
        /** Best-effort plain lock wallpaper; a failure is only logged. */
        fun setLock(ctx: Context, night: Boolean) {
            try {
                val color = if (night) Color.BLACK else Color.WHITE
                val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
                bmp.eraseColor(color)
                WallpaperManager.getInstance(ctx).setBitmap(bmp, null, true, WallpaperManager.FLAG_LOCK)
                Log.i("EpdWallpaper", "lock wallpaper ${if (night) "black" else "white"}")
            } catch (e: Exception) {
                Log.e("EpdWallpaper", "lock wallpaper failed", e)
            }
        }
    }
}
