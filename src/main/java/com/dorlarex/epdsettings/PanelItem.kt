package com.dorlarex.epdsettings

/**
 * Everything the panel can hold: the key it is stored under, the title it is
 * listed with, and whether it is a row.
 */
enum class PanelItem(val key: String, val title: String, val row: Boolean) {
    /**
     * Keys are what is stored, so renaming one loses it from saved panels. `of` returns the first
     * match, so keys must stay unique.
     */
    STATUS("status", "Status", true),
    BRIGHTNESS("bright", "Brightness", true),
    WARMTH("warm", "Warmth", true),
    REFRESH("refresh", "Refresh", true),
    ROTATE("rotate", "Rotate", true),
    WIFI("wifi", "Wi-Fi", false), BLUETOOTH("bt", "Bluetooth", false),
    AIRPLANE("airplane", "Airplane", false),
    CLEAN("clean", "Clean", false), EINK("eink", "E-Ink", false), SLEEP("sleep", "Sleep", false),
    POWER("power", "Power", false), SETTINGS("settings", "Settings", false),
    NIGHT("night", "Night", false), INK("ink", "Ink boost", false),
    ADJUST("adjust", "Adjust", false), ALERTS("alerts", "Alerts", false),
    DARK("dark", "Dark theme", false), DND("dnd", "Do Not Disturb", false),
    SAVER("saver", "Battery Saver", false), LOCATION("location", "Location", false);

    /** The item with this key, or null. */
    companion object { fun of(key: String) = values().firstOrNull { it.key == key } }
}
