package com.dorlarex.epdsettings

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import kotlin.math.max

// The editable layout of the Quick Settings panel. Pure data logic. The user
// sorts a MIX of built-in items, app tiles, apps and their app shortcuts; each
// entry is identified by a stable string key:
//
//   builtin key   the item's own key
//   app tile      a tile component        "tile:com.example.app/.SomeTile"
//   plain app     an app alone            "app:com.example.app"
//   shortcut      one pinned shortcut     "sc:com.example.app/some_id"
//
// Keys are joined with ',' in the saved layout, so no key may contain the ','
// separator; [parse] drops any unknown key.
object PanelLayout {

    /** The built-ins the panel shows before the user edits it. */
    val DEFAULT: List<String> = listOf(
        PanelItem.STATUS, PanelItem.BRIGHTNESS, PanelItem.WARMTH, PanelItem.REFRESH,
        PanelItem.ROTATE, PanelItem.WIFI, PanelItem.BLUETOOTH, PanelItem.AIRPLANE,
        PanelItem.EINK, PanelItem.SLEEP, PanelItem.POWER, PanelItem.SETTINGS,
        PanelItem.DARK,
    ).map { it.key }

    /** A tile component, keyed by its flattened ComponentName. */
    const val APP_TILE = "tile:"
    /** An app alone. Prefix is part of the saved layout. */
    const val APP = "app:"
    /** One of an app's pinned shortcuts. */
    const val SHORTCUT = "sc:"

    const val COLUMNS = 4

    fun appTile(component: ComponentName): String =
        APP_TILE + component.flattenToString()

    fun componentOf(key: String): ComponentName? =
        if (key.startsWith(APP_TILE))
            ComponentName.unflattenFromString(key.removePrefix(APP_TILE)) else null

    fun app(pkg: String): String = APP + pkg
    /**
     * An id containing '/' builds a key that known rejects, so parse drops it on reload; one
     * containing ',' is left out by serialize.
     */
    fun shortcut(pkg: String, id: String): String = SHORTCUT + pkg + "/" + id

    /** A plausible package name: letters, digits, '.' and '_', not starting or
     *  ending with '.'. */
    private fun pkgName(p: String) =
        p.isNotEmpty() && p.all { it.isLetterOrDigit() || it == '.' || it == '_' } &&
        !p.startsWith('.') && !p.endsWith('.')

    /** The package an app entry belongs to, or null for a built-in. */
    fun appOf(key: String): String? = when {
        key.startsWith(APP) -> key.removePrefix(APP)
        key.startsWith(SHORTCUT) -> key.removePrefix(SHORTCUT).substringBefore('/')
        else -> null
    }

    /** The shortcut id of a shortcut entry, or null. */
    fun shortcutIdOf(key: String): String? =
        if (key.startsWith(SHORTCUT)) key.removePrefix(SHORTCUT).substringAfter('/', "") else null

    /** Whether [key] is a built-in or a well-formed app tile, app or shortcut
     *  entry. Anything else is dropped by [parse]. */
    fun known(key: String): Boolean {
        // Built-ins are checked first, so a key matching a PanelItem is accepted whatever its
        // form.
        if (PanelItem.of(key) != null) return true
        // A tile component is "package/class": exactly one '/', with text on both sides.
        if (key.startsWith(APP_TILE)) {
            val c = key.removePrefix(APP_TILE)
            if (c.count { it == '/' } == 1 && !c.startsWith('/') && !c.endsWith('/')) return true
        }
        return (key.startsWith(APP) && pkgName(key.removePrefix(APP))) ||
               (key.startsWith(SHORTCUT) &&
                key.removePrefix(SHORTCUT).count { it == '/' } == 1 &&
                pkgName(key.removePrefix(SHORTCUT).substringBefore('/')) &&
                // the id must be non-empty and may not contain ','
                key.removePrefix(SHORTCUT).substringAfter('/').isNotEmpty() &&
                !key.contains(','))
    }

    /** True when [key] is whole-width (a control row, not a grid tile). */
    fun isRow(key: String): Boolean = PanelItem.of(key)?.row == true

    /** Clamp a stored layout: drop empty, unknown and repeated keys. A missing
     *  layout means [DEFAULT]. */
    fun parse(s: String?): List<String> =
        s?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() && known(it) }?.distinct()
            ?: DEFAULT

    fun serialize(keys: List<String>): String =
        // An empty layout saves as ",": split(',') yields two empty strings,
        // which parse drops, so it reloads as empty instead of as DEFAULT.
        if (keys.isEmpty()) "," else keys.filterNot { ',' in it }.joinToString(",")

    /** Entries not currently on the panel, in catalogue order — the tray source. */
    fun hidden(shown: List<String>): List<PanelItem> =
        PanelItem.values().filter { it.key !in shown }

    /** Move [key] to [index] in the list without it; the index is clamped.
     *  Unchanged when [key] is not in [keys]. */
    fun moveTo(keys: List<String>, key: String, index: Int): List<String> {
        if (key !in keys) return keys
        val rest = keys.filterNot { it == key }.toMutableList()
        // The index counts positions in the list without the key. Moving a to 5 in [a,b,c] clamps
        // to 2 and gives [b,c,a].
        rest.add(index.coerceIn(0, rest.size), key)
        return rest
    }

    /** Where [dragged] lands when dropped at (x,y): an index into [slots] with
     *  [dragged] left out.
     *
     *  Over the dragged slot itself it keeps its own index. Otherwise the first
     *  slot containing the point, or failing that the nearest one, is the
     *  target; the point's side of its midpoint (vertical for a row,
     *  horizontal for a tile) puts the drop before or after it.
     *
     *  @param slots [dragged] included, original order */
    fun dropIndex(
        slots: List<Slot>, dragged: String,
        x: Float, y: Float,
    ): Int {
        val from = slots.indexOfFirst { it.key == dragged }
        val reduced = slots.filterNot { it.key == dragged }
        // With no other slots, index 0 is the only valid place.
        if (reduced.isEmpty()) return 0
        // A finger still on the dragged slot holds the slot the tile came from.
        if (from >= 0 && inside(x, y, slots[from])) return from
        // Outside every slot, the nearest one by squared distance is the target, so a drop in a
        // gap or past the last slot still lands somewhere.
        val near = reduced.firstOrNull { inside(x, y, it) } ?: reduced.minBy { gap(x, y, it) }
        val g = reduced.indexOf(near)
        // The drop point's side of the target's midpoint picks before or after it. For a tile with
        // l=0 and r=100, x=60 gives g+1 and x=40 gives g.
        return if (if (near.row) y >= (near.t + near.b) / 2 else x >= (near.l + near.r) / 2) g + 1 else g
    }

    /** Half-open hit test, so a shared edge belongs to one slot only. */
    private fun inside(x: Float, y: Float, s: Slot) =
        x >= s.l && x < s.r && y >= s.t && y < s.b

    /** Squared distance from (x,y) to [s]'s rect, 0 when inside. */
    private fun gap(x: Float, y: Float, s: Slot) =
        max(s.l - x, max(0f, x - s.r)).let { dx -> dx * dx } +
        max(s.t - y, max(0f, y - s.b)).let { dy -> dy * dy }

    /** One laid-out entry: its key and rect, and whether it is a
     *  full-width control row. */
    data class Slot(
        val key: String, val l: Float, val t: Float, val r: Float, val b: Float,
        val row: Boolean,
    )

    /** Swap [key] with the entry [delta] places away; unchanged when either
     *  index is out of range. */
    fun move(keys: List<String>, key: String, delta: Int): List<String> {
        val i = keys.indexOf(key)
        val j = i + delta
        // i < 0 means the key is absent.
        if (i < 0 || j < 0 || j >= keys.size) return keys
        return keys.toMutableList().also {
            // This swaps the two entries rather than shifting the rest: moving a by 2 in [a,b,c]
            // gives [c,b,a].
            val t = it[i]; it[i] = it[j]; it[j] = t
        }
    }

    /** Split the ordered list into runs, where a control row breaks the flow of
     *  grid tiles so it is rendered full-width. */
    fun blocks(keys: List<String>): List<List<String>> {
        val out = mutableListOf<MutableList<String>>()
        var run = mutableListOf<String>()
        // Only a non-empty run is added, so a row at the start or right after a full run creates
        // no empty block.
        fun close() { if (run.isNotEmpty()) { out.add(run); run = mutableListOf() } }
        for (k in keys) {
            // A control row always gets a block of its own.
            if (isRow(k)) { close(); out.add(mutableListOf(k)) }
            else {
                run.add(k)
                // A run holds at most COLUMNS tiles, so 6 tiles in a row give blocks of 4 and 2.
                if (run.size == COLUMNS) close()
            }
        }
        close()
        return out
    }

    // ─── persistence (device-protected, readable before unlock) ───────────────
    private const val PREFS = "quick_panel"
    private const val KEY = "items"

    /**
     * Device-protected storage keeps the layout readable before the user unlocks.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.createDeviceProtectedStorageContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(ctx: Context): List<String> = parse(prefs(ctx).getString(KEY, null))

    fun save(ctx: Context, keys: List<String>) {
        // apply writes in the background. A load right after save sees the new value through the
        // shared preferences object.
        prefs(ctx).edit().putString(KEY, serialize(keys)).apply()
    }

    /** Return to the built-in default layout. */
    fun reset(ctx: Context) {
        // With the key removed, getString returns null and load falls back to DEFAULT. Saving an
        // empty list instead keeps the panel empty.
        prefs(ctx).edit().remove(KEY).apply()
    }
}
