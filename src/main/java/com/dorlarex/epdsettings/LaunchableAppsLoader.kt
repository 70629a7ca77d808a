package com.dorlarex.epdsettings

import androidx.activity.ComponentActivity

/** Installed launchable apps, loaded inside a coroutine. */
suspend fun loadLaunchableApps(activity: ComponentActivity): List<InstalledApp> = launchableApps(activity)
