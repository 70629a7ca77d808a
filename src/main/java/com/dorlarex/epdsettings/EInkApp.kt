package com.dorlarex.epdsettings

import android.app.Application

/** The app: its launcher icon follows day and night. */
class EInkApp : Application() {
    override fun onCreate() {
        super.onCreate()
        EinkEventService.app = this
        IconTheme.install(this)
    }
}
