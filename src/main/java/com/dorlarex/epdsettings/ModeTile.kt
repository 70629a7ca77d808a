package com.dorlarex.epdsettings

import android.app.Dialog
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

/**
 * A Quick Settings tile whose only job is to open the controls [Panel]; the controls live in the
 * panel, the tile is only the door to them.
 */
class ModeTile : TileService() {
    /** The open panel, dismissed before another is built so two never stack. */
    private var panel: Dialog? = null

    override fun onStartListening() = render()

    /**
     * The panel never outlives the tile's listening window.
     */
    override fun onStopListening() {
        panel?.dismiss()
        panel = null
    }

    override fun onClick() {
        // A tap with a panel already open replaces it with a fresh one rather than only closing
        // it.
        panel?.let {
            if (it.isShowing) {
                it.dismiss()
            }
            panel = null
        }
        Log.i("EpdTiles", "opening the panel")
        val d = Panel.build(this) {
            // Clear the panel before leaving for the app screen.
            panel?.dismiss()
            panel = null
            TileIntents.collapseTo(this, TileIntents.openApp(this), R.drawable.ic_tile_eink)
        }
        // Any dismissal clears the reference, if it is still this panel, and redraws the tile, so the
        // label shows the mode now in ConfigStore.
        d.setOnDismissListener { if (panel === d) panel = null; render() }
        panel = d
        showDialog(d)
    }

    private fun render() {
        val t = qsTile ?: return
        val c = ConfigStore.load(this)
        t.label = "E-Ink: ${c.mode.title}"
        t.subtitle = "Tap for controls"
        t.state = Tile.STATE_ACTIVE
        t.icon = Icon.createWithResource(this, R.drawable.ic_tile_eink)
        t.updateTile()
    }
}
