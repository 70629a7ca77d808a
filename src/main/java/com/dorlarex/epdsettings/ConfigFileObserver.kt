/*
 * Reapplies scroll buttons and tap zones on the service's main thread whenever epd.conf is closed
 * after writing or moved into the watched directory.
 */
package com.dorlarex.epdsettings

import android.os.FileObserver
import android.os.Handler

/** Instant reflection of edit-in-place config writes into the live service. */
class ConfigFileObserver(private val service: EinkEventService, dir: String) :
    FileObserver(dir, CLOSE_WRITE or MOVED_TO) {
    override fun onEvent(event: Int, path: String?) {
        if (path == "epd.conf")
            Handler(service.mainLooper).post {
                // Skips the refresh once this service is no longer the registered instance.
                if (EinkEventService.instance !== service) return@post
                service.refreshScrollButtons()
                service.refreshTapZones()
            }
    }
}
