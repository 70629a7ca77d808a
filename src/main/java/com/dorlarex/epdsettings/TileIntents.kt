package com.dorlarex.epdsettings

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.TileService

/** The screens that tiles and the quick panel open. */
object TileIntents {
    /** The settings app. */
    fun openApp(ctx: Context): Intent =
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Collapse the shade and start [intent]; the tile keeps [iconRes] meanwhile. Starting from an
     *  Intent is allowed on every SDK for the manifest's target (33). */
    @Suppress("DEPRECATION")
    fun collapseTo(tile: TileService, intent: Intent, iconRes: Int) {
        tile.qsTile?.let { it.icon = Icon.createWithResource(tile, iconRes); it.updateTile() }
        tile.startActivityAndCollapse(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
