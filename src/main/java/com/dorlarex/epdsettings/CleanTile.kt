/*
 * Quick-settings tile that asks Store for a screen refresh on each tap, and redraws its fixed
 * label, icon and inactive state when listening starts or after a click.
 */
package com.dorlarex.epdsettings

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick-settings tile: redraw the whole screen clean with one tap. */
class CleanTile : TileService() {
    override fun onStartListening() = render()
    override fun onClick() { Store.touchRefresh(this); render() }

    private fun render() {
        val t = qsTile ?: return
        t.label = "Clean screen"
        t.subtitle = "Full redraw"
        // Stays inactive because the tile only fires an action and holds no on/off state.
        t.state = Tile.STATE_INACTIVE
        t.icon = Icon.createWithResource(this, R.drawable.ic_tile_clean)
        t.updateTile()
    }
}
