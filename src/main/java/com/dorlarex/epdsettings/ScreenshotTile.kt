package com.dorlarex.epdsettings

import android.content.Intent
import android.provider.Settings

// One-shot QS action: takes a screenshot through the E-Ink accessibility service.
class ScreenshotTile : OneShotTile("Screenshot", R.drawable.ic_tile_screenshot) {

    override fun ready() = EinkEventService.running()
    override val notReadyHint = "Enable the E-Ink accessibility service"

    override fun act() {
        // When screenshotSoon returns true the tile is done.
        if (EinkEventService.screenshotSoon()) return
        // The service could not take the shot: open the accessibility settings instead.
        collapseTo(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }
}
