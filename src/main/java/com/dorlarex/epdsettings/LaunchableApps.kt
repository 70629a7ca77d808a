package com.dorlarex.epdsettings

import android.content.Context
import android.content.Intent

/** The installed apps with a launcher entry, by label, this app left out. */
fun launchableApps(ctx: Context): List<InstalledApp> {
    val pm = ctx.packageManager
    return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { InstalledApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
        .filter { it.pkg != ctx.packageName }
        .distinctBy { it.pkg }
        .sortedBy { it.label.lowercase() }
}
