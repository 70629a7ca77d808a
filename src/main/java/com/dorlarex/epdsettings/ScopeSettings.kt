package com.dorlarex.epdsettings

// Settings in effect for one scope.
data class ScopeSettings(
    val mode: Mode,
    val enh: String,
    val invert: Boolean,
    val weight: Int,
    val scrollPct: Int,
    val overridden: Boolean,
    val dark: Int = 0,
)
