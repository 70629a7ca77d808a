package com.dorlarex.epdsettings

// Shared formatting for the settings screens.
object Units {
    // Milliseconds as seconds: one decimal for whole 100 ms steps, two
    // decimals otherwise.
    fun seconds(ms: Int): String =
        if (ms % 100 == 0) "%.1f s".format(ms / 1000f) else "%.2f s".format(ms / 1000f)

    // Pixels on a 300 dpi panel as inches; 0 reads as "none".
    fun inches(px: Int): String =
        if (px == 0) "none" else "%.2f in".format(px / 300f)
}
