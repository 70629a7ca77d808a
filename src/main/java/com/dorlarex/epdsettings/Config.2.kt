package com.dorlarex.epdsettings

import android.content.Context

const val READER_PKG = "com.dorlarex.reader"
val ADAPTIVE_GOALS = setOf("auto", "speed", "balanced", "quality")

private fun Config.defaultModeFor(pkg: String): Mode =
    if (pkg == READER_PKG) Mode.READING else mode

/**
 * The global scope reports weight -1 when bold text is 0 or less, and is never marked customized.
 */
fun Config.scope(pkg: String): ScopeSettings = if (pkg == "*") {
    ScopeSettings(mode, enhDefault, enhInvert, if (boldText > 0) boldText else -1, scrollPct, false, enhDark)
} else {
    val am = apps.firstOrNull { it.pkg == pkg }
    val r = enhRules.firstOrNull { it.key == pkg }
    // An app counts as customized when any per-app table mentions it; a negative dark value in its
    // rule falls back to the global one.
    ScopeSettings(am?.mode ?: defaultModeFor(pkg), r?.enh ?: enhDefault, r?.invert ?: enhInvert,
        r?.weight ?: -1, scrollApps[pkg] ?: scrollPct,
        am != null || r != null || pkg in scrollApps ||
            btnRules.any { it.scope == pkg } || pkg in dragSettleApps || pkg in adaptiveApps || pkg in lightApps,
        r?.dark?.takeIf { it >= 0 } ?: enhDark)
}

fun Config.withScopeMode(pkg: String, m: Mode): Config =
    if (pkg == "*") copy(mode = m) else copy(apps = apps.filterNot { it.pkg == pkg } + AppMode(pkg, m))

fun Config.withScopeEnh(pkg: String, enh: String? = null, invert: Boolean? = null, weight: Int? = null, dark: Int? = null): Config {
    if (pkg == "*" ) return copy(
        enhDefault = enh ?: enhDefault, enhInvert = invert ?: enhInvert,
        // The default scope's weight is the global bold text setting.
        boldText = weight?.coerceAtLeast(0) ?: boldText,
        enhDark = dark ?: enhDark
    )
    // A new rule copies the current global enhancement and invert, so later changes to those
    // globals no longer reach this app; weight starts at -1, the unset value scope() reports.
    val base = enhRules.firstOrNull { it.key == pkg } ?: EnhRule(pkg, enhDefault, enhInvert, -1)
    val r = base.copy(enh = enh ?: base.enh,
            invert = invert ?: base.invert, weight = weight ?: base.weight,
            dark = dark ?: base.dark)
    // New copies go to the end, like withScopeMode.
    return copy(enhRules = enhRules.filterNot { it.key == pkg } + r)
}

fun Config.withScopeScroll(pkg: String, pct: Int): Config =
    if (pkg == "*") copy(scrollPct = pct) else copy(scrollApps = scrollApps + (pkg to pct))

/**
 * A null action deletes the binding so btnAction falls back; otherwise it replaces the earlier one
 * for that scope and slot.
 */
fun Config.withScopeBtn(pkg: String, slot: String, action: String?): Config =
    copy(btnRules = btnRules.filterNot { it.scope == pkg && it.slot == slot } +
        action?.let { BtnRule(pkg, slot, it) }.let { listOfNotNull(it) })

/**
 * Lookup order: the app's own binding, then the "*" binding, then the slot's default, then "none".
 * The "*" step is skipped for pkg "*" since the first step already covered it.
 */
fun Config.btnAction(pkg: String, slot: String): String =
    btnRules.firstOrNull { it.scope == pkg && it.slot == slot }?.action
        ?: (if (pkg != "*") btnRules.firstOrNull { it.scope == "*" && it.slot == slot }?.action
        else null)
        ?: BtnActions.defaults[slot]
        ?: "none"

/**
 * Dark is left unchanged; the profile name is recorded for profileOf.
 */
fun Config.applyProfile(pkg: String, p: Profile): Config =
    withScopeMode(pkg, p.mode).withScopeEnh(pkg, p.enh, p.invert, p.weight).copy(presetOf = presetOf + (pkg to p.name))

fun Config.resetScope(pkg: String): Config = copy(
    apps = apps.filterNot { it.pkg == pkg }, enhRules = enhRules.filterNot { it.pkg == pkg },
    scrollApps = scrollApps - pkg, btnRules = btnRules.filterNot { it.scope == pkg }, dragSettleApps = dragSettleApps - pkg,
    adaptiveApps = adaptiveApps - pkg, lightApps = lightApps - pkg, presetOf = presetOf - pkg,
)

// Light is remembered per scope; unset scopes fall back to the global values.
fun Config.lightOf(pkg: String): Pair<Int, Int> = lightApps[pkg] ?: (cold to warm)

// The scope whose light the overlay last showed, kept in the state file's
// light_own= line; "*" when it is missing, empty or unreadable.
fun shownLightScope(ctx: Context): String =
    (try {
        Store.file(ctx, "state").readLines()
            .firstOrNull { it.startsWith("light_own=") }?.substringAfter('=')?.trim().orEmpty()
    } catch (e: Exception) {
        ""
    }).ifEmpty { "*" }

/**
 * Edits go to the app's own light only if it already has one; otherwise they change the global
 * cold and warm.
 */
fun Config.withShownLight(pkg: String, c: Int = lightOf(pkg).first, w: Int = lightOf(pkg).second) =
    withLight(if (pkg in lightApps) pkg else "*", c, w)

// Carry the shown scope's current value into the scope the app lives in, so
// editing a borrowed value saves it as that app's own instead of touching the
// scope it was borrowed from.
fun Config.lightSavedFor(pkg: String, shown: String): Config {
    val (c, w) = lightOf(shown)
    return withLight(pkg, c, w)
}

/**
 * Per-app values are clamped to 0..32, so (40, -3) is stored as (32, 0).
 */
fun Config.withLight(pkg: String, c: Int = lightOf(pkg).first, w: Int = lightOf(pkg).second): Config =
    if (pkg == "*") copy(cold = c, warm = w)
    else copy(lightApps = lightApps + (pkg to (
        c.coerceIn(0, 32) to w.coerceIn(0, 32))))

fun Config.profileOf(pkg: String): Profile {
    val s = scope(pkg)
    return Profile(presetOf[pkg] ?: "Custom", s.mode, s.enh, s.invert, s.weight)
}
