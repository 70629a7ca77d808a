package com.dorlarex.epdsettings

/** Named button mappings: a button set sets a combination of actions in one
 *  tap. Each set rewrites that scope's rules for every slot, so switching
 *  from one set to another leaves no half-old mapping behind. A mapping that
 *  matches no set is shown as "Custom". */
object ButtonSets {
    data class Mapping(val key: String, val title: String, val map: Map<String, String>)

    /**
     * current returns the first set that matches, so the order here only matters if two sets ever
     * hold identical maps.
     */
    val all: List<Mapping> = listOf(
        Mapping("volume", "Volume", BtnActions.defaults),
        Mapping("pages", "Page turn", BtnActions.reading),
        Mapping("scroll", "Scroll", mapOf(
            "ut" to "scroll_up", "lt" to "scroll_down",
            "uh" to "refresh", "lh" to "quick_adjust", "both" to "touch_lock",
        )),
    )

    /** The set this scope's mapping matches exactly, else null (= Custom). */
    fun current(c: Config, pkg: String): Mapping? = all.firstOrNull { s ->
        BtnActions.slots.all { (slot, _) -> c.btnAction(pkg, slot) == s.map[slot] }
    }

    /** Rewrite the scope's rules to exactly `s`'s choices. Volume on the "*"
     *  scope just clears its rules instead; on an app scope the explicit
     *  mapping is written so it masks the global one. */
    fun apply(c: Config, pkg: String, s: Mapping): Config {
        // Every rule of this scope is dropped first, so no slot keeps a value from the previous
        // set.
        val kept = c.btnRules.filterNot { it.scope == pkg }
        if (s.key == "volume" && pkg == "*") return c.copy(btnRules = kept)
        // All five slots are written, "none" included, so an app scope masks every global slot.
        val fresh = s.map.map { (slot, action) -> BtnRule(pkg, slot, action) }
        return c.copy(btnRules = kept + fresh)
    }
}
