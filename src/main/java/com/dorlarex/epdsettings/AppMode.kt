/*
 * Pairs a package name with a Mode value.
 */
package com.dorlarex.epdsettings

data class AppMode(val pkg: String, val mode: Mode)
