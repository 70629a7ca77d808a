package com.dorlarex.epdsettings

/** The button action choices, their labels and the built-in mappings. */
object BtnActions {
    /** (key, label) pairs: every choice offered as a dropdown option. */
    val all: List<Pair<String, String>> = listOf(
        "prev_page" to "Previous page",
        "next_page" to "Next page",
        "scroll_up" to "Scroll up",
        "scroll_down" to "Scroll down",
        "vol_up" to "Volume up",
        "vol_down" to "Volume down",
        "refresh" to "Full refresh",
        "page_refresh" to "Next page, then refresh",
        "quick_adjust" to "Quick adjustments",
        "ink_cycle" to "Cycle ink boost",
        "light_up" to "Brighter",
        "light_down" to "Dimmer",
        "warm_up" to "Warmer",
        "warm_down" to "Cooler",
        "preset_next" to "Next preset",
        "back" to "Back",
        "touch_lock" to "Toggle touch lock",
        "none" to "No action",
    )

    /** Extra choices offered only for hold slots. */
    val holdOnly: List<Pair<String, String>> = listOf(
        "repeat" to "Repeat the tap action",
    )

    /** Physical button slots and what each is called on screen. */
    val slots: List<Pair<String, String>> = listOf(
        "ut" to "Upper tap",
        "uh" to "Upper hold",
        "lt" to "Lower tap",
        "lh" to "Lower hold",
        "both" to "Both held",
    )

    /** Factory mapping per button slot. */
    val defaults: Map<String, String> = mapOf(
        "ut" to "vol_up",
        "lt" to "vol_down",
        "uh" to "none",
        "lh" to "none",
        "both" to "none",
    )

    /** Reading preset: single taps turn pages. */
    val reading: Map<String, String> = mapOf(
        "ut" to "prev_page",
        "lt" to "next_page",
        "uh" to "refresh",
        "lh" to "quick_adjust",
        "both" to "touch_lock",
    )

    /**
     * Searches the tap actions and the hold-only ones, and returns the key itself when nothing
     * matches. For example, "repeat" gives "Repeat the tap action" and "foo" gives "foo".
     * friendlyBtnLine relies on this: a result that differs from the key means the key is known.
     */
    fun label(key: String): String = (all + holdOnly).firstOrNull { it.first == key }?.second ?: key

    /** Short descriptions of each action for the detail page. */
    fun note(key: String): String = when (key) {
        "vol_up" -> "The volume key itself."
        "vol_down" -> "The volume key itself."
        "next_page" -> "Page Up / Page Down key."
        "prev_page" -> "Page Up / Page Down key."
        "page_refresh" -> "Page Down, then a clean."
        "refresh" -> "One whole-screen clean."
        "ink_cycle" -> "Off, Text only, Everything."
        "touch_lock" -> "Blocks touches. Both buttons held releases it."
        "scroll_up" -> "A swipe by the scroll distance under Reading."
        "scroll_down" -> "A swipe by the scroll distance under Reading."
        "quick_adjust" -> "Opens the adjust-by-buttons page."
        "preset_next" -> "Reading, Browsing, Night, Illustrated."
        "repeat" -> "Repeats the tap action while held."
        else -> ""
    }
}
