package com.dorlarex.epdsettings

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.TileService

/** The screens that tiles and the quick panel open. */
object TileIntents {
    /** The settings app. */
    fun openApp(ctx: Context): Intent =
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Collapse the shade and start [intent]; the tile keeps [iconRes] meanwhile. */
    fun collapseTo(tile: TileService, intent: Intent, iconRes: Int) {
        tile.qsTile?.let { it.icon = Icon.createWithResource(tile, iconRes); it.updateTile() }
        val i = Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android 14 a tile may only start an activity through a PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            tile.startActivityAndCollapse(PendingIntent.getActivity(tile, 0, i,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        else @Suppress("DEPRECATION") tile.startActivityAndCollapse(i)
    }
}
