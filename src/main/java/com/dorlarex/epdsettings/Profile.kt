package com.dorlarex.epdsettings

/** A named style: a refresh mode plus the ink boost that goes with it. Stored as
 *  `profile=<name>:<mode>:<enh spec>`. */
data class Profile(val name: String, val mode: Mode, val enh: String, val invert: Boolean, val weight: Int) {
    fun spec(): String = "${mode.key}:${EnhRule(name, enh, invert, weight).spec()}"

    companion object {
        /** Null when the spec has no mode or its ink boost does not parse. */
        fun parse(name: String, spec: String): Profile? {
            val i = spec.indexOf(':')
            if (i <= 0) return null
            val s = EnhRule.parseSpec(spec.substring(i + 1)) ?: return null
            return Profile(name, Mode.fromKey(spec.substring(0, i)), s.enh, s.invert, s.weight)
        }

        /** The built-in presets, in the order preset_next walks them. */
        val presets = listOf(
            Profile("Reading", Mode.READING, "text", false, 120),
            Profile("Browsing", Mode.FAST, "off", false, -1),
            Profile("Night", Mode.READING, "text", true, 120),
            Profile("Illustrated", Mode.QUALITY, "all", false, -1),
        )
    }
}
