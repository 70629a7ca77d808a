/*
 * Quick-settings tile that steps front-light warmth: each click loads the config, advances the
 * warmth for the scope from shownLightScope, saves it, then re-renders from the saved config.
 */
package com.dorlarex.epdsettings

import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Quick-settings tile that walks the front-light warmth in steps of 8 and wraps around.
 */
class WarmTile : TileService() {

    override fun onStartListening() = render()

    override fun onClick() {
        val cfg = ConfigStore.load(this)
        val scope = shownLightScope(this)
        // Values off the 8-step grid snap upward, e.g. warm 13 gives 13/8+1 = 2, so the next value
        // is 16.
        val warm = cfg.lightOf(scope).second
        // 0 → 8 → 16 → 24 → 32 → wrap to off.
        val next = if (warm >= 32) 0 else (warm / 8 + 1) * 8
        ConfigStore.save(this, cfg.withLight(scope, w = next))
        render()
    }

    private fun render() {
        // Without a bound tile there is nothing to draw, so skip.
        val t = qsTile ?: return
        val cfg = ConfigStore.load(this)
        t.label = "Warm light: ${cfg.lightOf(shownLightScope(this)).second}"
        t.subtitle = "Tap to step"
        // Any warmth above 0 shows the tile as active.
        t.state = if (cfg.lightOf(shownLightScope(this)).second > 0) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        t.icon = Icon.createWithResource(this, R.drawable.ic_tile_warm)
        t.updateTile()
    }
}
