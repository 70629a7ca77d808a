/*
 * Holds an enhancement rule whose key starts with a package name, optionally followed by '/'. It
 * converts the rule to and from comma-separated spec text: spec writes the recipe plus only the
 * options that are set, and parseSpec reads that text back.
 */
package com.dorlarex.epdsettings

/** A bound enhancement rule: rendering recipe plus optional overlay properties. */
data class EnhRule(
    val key: String,
    val enh: String,
    val invert: Boolean,
    val weight: Int,
    val dark: Int = -1,
) {
    val pkg: String get() = key.substringBefore('/')

    fun spec(): String = buildString {
        append(enh)
        if (invert) append(",invert")
        // A negative weight or dark means unset and is left out, e.g. text with invert and weight
        // 120 gives text,invert,weight=120.
        if (weight >= 0) append(",weight=$weight")
        if (dark >= 0) append(",dark=$dark")
    }

    companion object {
        data class Spec(val enh: String, val invert: Boolean, val weight: Int, val dark: Int)

        /** Parser for the enhancement spec DSL
         *  (off|text|all[,invert][,weight=N][,dark=N]).
         *  Null on any unknown token. */
        fun parseSpec(v: String): Spec? {
            var enh = "off"
            var inv = false
            var w = -1
            var d = -1
            /**
             * Later tokens override earlier ones, empty tokens are skipped, and numbers are
             * clamped, e.g. weight=500 becomes 300.
             */
            for (f in v.split(',')) when (f) {
                "off", "text", "all" -> enh = f
                "invert" -> inv = true
                else -> when {
                    f.startsWith("weight=") ->
                        w = (f.removePrefix("weight=").toIntOrNull() ?: return null).coerceIn(0, 300)
                    f.startsWith("dark=") ->
                        d = (f.removePrefix("dark=").toIntOrNull() ?: return null).coerceIn(0, 100)
                    f.isNotBlank() -> return null
                }
            }
            return Spec(enh, inv, w, d)
        }
    }
}
