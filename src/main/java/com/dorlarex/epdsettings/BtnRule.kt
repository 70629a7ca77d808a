package com.dorlarex.epdsettings

/** A per-app button rule. scope "*" = global (the Button page). */
data class BtnRule(val scope: String, val slot: String, val action: String)
