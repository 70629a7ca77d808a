/*
 * Immutable pairing of an installed app's package name with its display label.
 */
package com.dorlarex.epdsettings

data class InstalledApp(val pkg: String, val label: String)
