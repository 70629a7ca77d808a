package com.dorlarex.epdsettings

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Steps the frontlight up on each tap. */
class BrightTile : TileService() {
    override fun onStartListening() = render()
    override fun onClick() {
        val c = ConfigStore.load(this)
        val scope = shownLightScope(this)
        // The level shown is read from the same scope the tap writes to.
        val l = c.lightOf(scope).first
        // Step up in increments of 8; from 32 on, a tap wraps back to off
        val next = if (l >= 32) 0 else (l / 8 + 1) * 8
        // Example: 0 → 8, 7 → 8, 31 → 32, 32 or more → 0.
        ConfigStore.save(this, c.withLight(scope, next))
        render()
    }
    private fun render() {
        // No tile to update while the tile is not bound.
        val t = qsTile ?: return
        val c = ConfigStore.load(this)
        t.label = "Bright light: ${c.lightOf(shownLightScope(this)).first}"; t.subtitle = "Tap to step"
        t.state = if (c.lightOf(shownLightScope(this)).first > 0) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.icon = Icon.createWithResource(this, R.drawable.ic_tile_bright)
        t.updateTile()
    }
}
