/*
 * Defines the refresh modes, each with a key, a title, a blurb and a hidden flag; key lookup falls
 * back to QUALITY, and the shown list drops hidden modes.
 */
package com.dorlarex.epdsettings

enum class Mode(val key: String, val title: String, val blurb: String, val hidden: Boolean = false) {
    QUALITY("quality", "Normal", "Full greys, about two redraws a second, a full clean every 10 screens. The default."),
    FAST("fast", "Fast", "Two-tone (DU) while things move, a clean redraw when they stop."),
    A2("a2", "Two-Tone", "Black and white only. Residue is cleaned after a burst or a new screen, never on a timer."),
    REGAL("regal", "Balanced", "Redraws only when things stop, in the Regal text waveform. Least ghosting for reading."),
    /**
     * Hidden modes still resolve through fromKey; only shown leaves them out.
     */
    WEB("web", "Web browser", "Two-tone (DU) while things move, with a longer pause tuned for pages and video.", hidden = true),
    READING("reading", "Reading", "Full greys only, nothing drawn while a page moves, a full clean every 10 pages.", hidden = true);

    companion object {
        /**
         * An unknown key such as "turbo" matches no entry and yields QUALITY.
         */
        fun fromKey(k: String): Mode = entries.firstOrNull { it.key == k } ?: QUALITY
        /** The modes that are not hidden. */
        val shown get() = entries.filter { !it.hidden }
    }
}
