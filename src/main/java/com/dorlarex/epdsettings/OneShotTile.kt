package com.dorlarex.epdsettings

import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * One-shot Quick Settings tile shape: label, icon, state and collapse are shared; [act] is the
 * varying part, gated by [ready], with [notReadyHint] shown while it is not ready.
 */
abstract class OneShotTile(private val label: String, private val iconRes: Int) : TileService() {
    /**
     * Lazy because the service has no context at construction, and building the icon needs one.
     */
    private val glyph by lazy { Icon.createWithResource(this, iconRes) }

    override fun onStartListening() {
        // Without a tile there is nothing to update.
        val t = qsTile ?: return
        // Ready tiles show as inactive (not a toggle), others as unavailable.
        val on = if (ready()) Tile.STATE_INACTIVE else Tile.STATE_UNAVAILABLE
        t.label = label
        t.icon = glyph
        t.state = on
        // Ready tiles carry no subtitle; only unavailable ones show the hint.
        t.subtitle = if (on == Tile.STATE_INACTIVE) "" else notReadyHint
        t.updateTile()
    }

    override fun onClick() {
        act()
    }

    /** Run this tile's action on tap. */
    protected abstract fun act()

    /** Whether this tile's action is available; default true. */
    protected open fun ready(): Boolean = true

    /** The one-line cause a tile that is not ready shows. */
    protected open val notReadyHint: String = ""

    /** Collapse the shade and open [screen], for an action that ends on a screen. */
    protected fun collapseTo(screen: Intent) = TileIntents.collapseTo(this, screen, iconRes)
}
