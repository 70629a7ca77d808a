/*
 * Converts a line-based key=value settings text into an immutable Config and writes it back, and
 * provides helpers that read or change settings for one app package or for "*", the device-wide
 * scope. parse() clamps numeric values into their ranges and collects repeated per-package lines
 * into lists and maps. Each edit helper returns a new copy. serialize() writes scalars in a fixed
 * order and sorts most per-package collections, so the output stays the same however the edits
 * were made. Two functions read the bridge's state file to find the front app and the scope whose
 * light is shown, and the light helpers use those scopes to decide where an edit is stored.
 */
package com.dorlarex.epdsettings

import android.content.Context

/**
 * The settings view of the bridge config, parsed from text and serialized back.
 * Unrecognised key=value lines are kept verbatim in |extra| so hand edits survive a round trip.
 */
data class Config(
    val mode: Mode = Mode.QUALITY,
    val settleMs: Int = 180,                 // 60..600
    val fullEvery: Int = 0,                  // -1..50
    val warm: Int = 8,                       // 0..32
    val cold: Int = 13,                      // 0..32
    val animate: Boolean = true,
    val live: Boolean = true,
    val idleCleanS: Int = 0,                 // seconds, 0..60
    val cleanOnSwitch: Int = 1,              // 0..2
    val boldText: Int = 0,                   // 0..300; a legacy 1 reads as 300
    val highContrast: Boolean = false,
    val picturesFollowTheme: Boolean = false,
    val offPicturesFollowTheme: Boolean = true,
    val adbRoot: Boolean = true,
    val apps: List<AppMode> = emptyList(),
    val extra: List<String> = emptyList(),
    // Pen / ink.
    val penFast: Boolean = true,             // written as ink
    val penNib: Int = 3,                     // written as ink_w, 1..12
    val penGateMs: Int = 140,                // 80..600
    val penWave: Int = 4,                    // omitted from the file when negative
    val penWorker: Boolean = true,
    val penTile: Int = 32,                   // written as plot_tile, 16..128
    val coverClose: Boolean = true,

    // minutes, 0..10080
    val deepSleepMin: Int = 30,

    val offAfterMin: Int = 0,                // minutes, 0..10080
    val sleepFast: Boolean = false,

    // engine_mode is derived from these three; see engineMode().
    val adaptive: String = "off",
    val engineTelemetry: Boolean = true,
    val engineSafe: Boolean = false,
    val coverOpen: Boolean = true,
    val coverOpenAny: Boolean = false,
    val coverDelayMs: Int = 0,               // 0..10000
    val coverApp: String = "",              // written only when not blank

    val coverSkipLock: Boolean = false,
    val coverHome: Boolean = false,

    val skipSwipe: Boolean = true,
    val powerApp: String = "",              // written only when not blank

    val enhDefault: String = "off",
    val enhInvert: Boolean = false,
    val enhDark: Int = 0,                   // 0..100
    val enhGrayPct: Int = 12,               // 1..60
    val enhRules: List<EnhRule> = emptyList(),
    val btnRules: List<BtnRule> = emptyList(),
    val btnHoldMs: Int = 600,               // 200..2000
    val btnRepeatDelayMs: Int = 500,        // 100..2000
    val btnRepeatMs: Int = 250,             // 80..1500
    val btnReverse: Boolean = false,
    val btnFollowRotation: Boolean = true,
    val btnGuardMs: Int = 0,                // 0..300
    val volumePanel: Boolean = true,

    val scrollPct: Int = 85,                 // 20..100
    val scrollHeaderPx: Int = 0,             // 0..600
    val scrollFooterPx: Int = 0,             // 0..600
    val scrollButtons: Boolean = false,
    val scrollApps: Map<String, Int> = emptyMap(), // scroll: package -> percentage, 20..100
    val cleanAfterIme: Int = 1,      // 0..2
    val pageHoldMs: Int = 300,               // 0..800
    val tapZones: Boolean = false,
    val dragSettleApps: List<String> = emptyList(),   // written as drag=<pkg>:settle
    val adaptiveApps: Map<String, String> = emptyMap(), // engine_app: package -> "off" or an adaptive goal
    val lightApps: Map<String, Pair<Int, Int>> = emptyMap(), // light_app: package:warm:cold, each 0..32; held as (cold, warm)
    val lightEdit: String = "",             // written only when not empty
    val presetOf: Map<String, String> = emptyMap(), // preset: package -> preset
    val profiles: List<Profile> = emptyList(), // profile: name -> spec
) {
    // Safe mode takes precedence, then an active goal, then telemetry. For example,
    // engineSafe=true with adaptive="speed" gives "safe". Only with safe off and adaptive="speed"
    // does it give "adaptive". "off", or any value outside ADAPTIVE_GOALS, falls through to
    // "observe" or "disabled".
    fun engineMode(): String = when {
        engineSafe -> "safe"
        adaptive in ADAPTIVE_GOALS -> "adaptive"
        engineTelemetry -> "observe"
        else -> "disabled"
    }

    companion object {
        /**
         * Reads the text one line at a time. For a scalar key the last occurrence wins, because
         * each line replaces c with a copy. Per-package lines accumulate, and duplicates are kept
         * as they are. Malformed numbers are ignored and the default stays. Since only the whole
         * line is trimmed, a value such as " 200" after the '=' also fails toIntOrNull for the
         * keys that do not trim v.
         */
        fun parse(text: String): Config {
            // Starts from the defaults, so any key that is absent keeps its constructor value.
            var c = Config()
            // The collection fields are gathered in these locals and set once at the end, instead
            // of being copied on every line.
            val apps = mutableListOf<AppMode>()
            val enhRules = mutableListOf<EnhRule>()
            val btnRules = mutableListOf<BtnRule>()
            val drag = mutableListOf<String>()
            val engApps = mutableMapOf<String, String>()
            val lightApps = mutableMapOf<String, Pair<Int, Int>>()
            val scrollApps = mutableMapOf<String, Int>()
            val preset = mutableMapOf<String, String>()
            val profiles = mutableListOf<Profile>()
            val extra = mutableListOf<String>()
            var pendingGoal: String? = null   // an engine_goal seen while no goal was active and safe mode was off
            // lineSequence splits on \n, \r\n and \r, so files with either line ending parse the
            // same way.
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                // Blank lines and comment lines are dropped. This includes the header that
                // serialize() writes, so it is not copied into extra on each round trip.
                if (line.isEmpty() || line.startsWith("#")) continue
                val eq = line.indexOf('=')
                // A line without '=' is discarded entirely. It is not kept in extra.
                if (eq < 0) continue
                // Splits at the first '=' only, so values may contain '='. For example,
                // "btn=*:vol_up=next" gives the value "*:vol_up=next".
                val k = line.substring(0, eq)
                val v = line.substring(eq + 1)
                when (k) {
                    "mode" -> c = c.copy(mode = Mode.fromKey(v))
                    "settle_ms" -> v.toIntOrNull()?.let { c = c.copy(settleMs = it.coerceIn(60, 600)) }
                    "cold" -> v.toIntOrNull()?.let { c = c.copy(cold = it.coerceIn(0, 32)) }
                    "warm" -> v.toIntOrNull()?.let { c = c.copy(warm = it.coerceIn(0, 32)) }
                    "full_every" -> v.toIntOrNull()?.let { c = c.copy(fullEvery = it.coerceIn(-1, 50)) }
                    "animate" -> c = c.copy(animate = v.trim() != "0")
                    "live" -> c = c.copy(live = v.trim() != "0")
                    "cover_close" -> c = c.copy(coverClose = v.trim() != "0")
                    "deep_sleep_min" -> v.trim().toIntOrNull()?.let { c = c.copy(deepSleepMin = it.coerceIn(0, 10080)) }
                    "off_after_min" -> v.trim().toIntOrNull()?.let { c = c.copy(offAfterMin = it.coerceIn(0, 10080)) }
                    "sleep_fast" -> c = c.copy(sleepFast = v.trim() == "1")
                    "engine_mode" -> when (v.trim()) {
                        "adaptive" -> c = c.copy(
                            adaptive = pendingGoal ?: if (c.adaptive in ADAPTIVE_GOALS) c.adaptive else "auto",
                            engineTelemetry = true, engineSafe = false)
                        "safe" -> c = c.copy(adaptive = c.adaptive, engineTelemetry = true, engineSafe = true)
                        "observe" -> c = c.copy(adaptive = "off", engineTelemetry = true, engineSafe = false)
                        "disabled" -> c = c.copy(adaptive = "off", engineTelemetry = false, engineSafe = false)
                    }
                    "engine_goal" -> {
                        // Example with serialize()'s order: engine_mode=adaptive first sets
                        // adaptive to "auto". A following engine_goal=speed then finds a goal
                        // already active and replaces it with "speed".
                        val goal = v.trim()
                        // Unknown goals, including "off", are ignored here.
                        if (goal in ADAPTIVE_GOALS) {
                            // Applied at once only when a goal is already active or safe mode is on,
                            // dropping any held goal so the last one wins; otherwise held in pendingGoal.
                            if (c.adaptive in ADAPTIVE_GOALS || c.engineSafe) { c = c.copy(adaptive = goal); pendingGoal = null }
                            else pendingGoal = goal
                        }
                    }
                    "engine_app" -> {
                        // Only "off" and known goals are kept.
                        val i = v.lastIndexOf(':')
                        // lastIndexOf lets the package contain ':'. The i > 0 check rejects an
                        // empty package and a value with no ':' at all.
                        if (i > 0) {
                            val goal = v.substring(i+1).trim()
                            // "com.a:speed" maps com.a to "speed", while "com.a:fast" is dropped.
                            if (goal == "off" || goal in ADAPTIVE_GOALS) engApps[v.substring(0,i)] = goal
                        }
                    }
                    "scroll" -> {
                        // The number follows the last ':' and is clamped. For example, "com.a:150"
                        // stores com.a -> 100. A value without ':' fails the i>0 check and is
                        // dropped.
                        val i = v.lastIndexOf(':'); v.substring(i+1).toIntOrNull()?.let {
                            if (i>0) scrollApps[v.substring(0,i)] = it.coerceIn(20,100)
                        }
                    }
                    "page_hold_ms" -> v.toIntOrNull()?.let { c = c.copy(pageHoldMs = it.coerceIn(0, 800)) }
                    "tap_zones" -> c = c.copy(tapZones = v.trim() == "1")
                    "drag" -> { val i = v.lastIndexOf(':');
                        // Only the literal suffix "settle" is accepted. Any other suffix drops the
                        // line.
                        if (i>0 && v.substring(i+1)=="settle") drag += v.substring(0,i) }
                    "scroll_pct" -> v.toIntOrNull()?.let { c = c.copy(scrollPct = it.coerceIn(20, 100)) }
                    "scroll_header_px" -> v.toIntOrNull()?.let { c = c.copy(scrollHeaderPx = it.coerceIn(0, 600)) }
                    "scroll_footer_px" -> v.toIntOrNull()?.let { c = c.copy(scrollFooterPx = it.coerceIn(0, 600)) }
                    "scroll_buttons" -> c = c.copy(scrollButtons = v.trim() == "1")
                    "scroll_clean" -> { /* ignored */ }
                    "clean_on_switch" -> v.toIntOrNull()?.let { c = c.copy(cleanOnSwitch = it.coerceIn(0, 2)) }
                    "clean_after_ime" -> v.toIntOrNull()?.let { c = c.copy(cleanAfterIme = it.coerceIn(0, 2)) }
                    "bold_text" -> v.trim().toIntOrNull()?.let {
                        // a legacy 1 means 300
                        c = c.copy(boldText = if (it <= 0) 0 else (if (it == 1) 300 else it.coerceAtMost(300)))
                    }
                    "high_contrast" -> c = c.copy(highContrast = v.trim() == "1")
                    "pics_theme" -> c = c.copy(picturesFollowTheme = v.trim() == "1")
                    "off_pics_theme" -> c = c.copy(offPicturesFollowTheme = v.trim() != "0")
                    "adb_root" -> c = c.copy(adbRoot = v.trim() != "0")
                    "bands" -> { /* fixed value written by serialize() */ }
                    "burst_ms" -> { /* fixed value written by serialize() */ }
                    "volume_panel" -> c = c.copy(volumePanel = v.trim() != "0")
                    "cover_open" -> c = c.copy(coverOpen = v.trim() != "0")
                    "cover_delay_ms" -> v.toIntOrNull()?.let { c = c.copy(coverDelayMs = it.coerceIn(0, 10000)) }
                    "cover_open_any" -> c = c.copy(coverOpenAny = v.trim() == "1")
                    "cover_app" -> c = c.copy(coverApp = v.trim())
                    "power_app" -> c = c.copy(powerApp = v.trim())
                    "skip_swipe" -> c = c.copy(skipSwipe = v.trim() == "1")
                    "cover_skip_lock" -> c = c.copy(coverSkipLock = v.trim() == "1")
                    "cover_home" -> c = c.copy(coverHome = v.trim() == "1")
                    "enh_default" -> EnhRule.parseSpec(v.trim())?.let { (e, inv, _) ->
                        c = c.copy(enhDefault = e, enhInvert = c.enhInvert || inv)
                    }
                    "enh_invert" -> c = c.copy(enhInvert = v.trim() == "1")
                    "enh_dark" -> v.toIntOrNull()?.let { c = c.copy(enhDark = it.coerceIn(0, 100)) }
                    "enh_gray_pct" -> v.toIntOrNull()?.let { c = c.copy(enhGrayPct = it.coerceIn(1, 60)) }
                    "enh_trial" -> { /* ignored */ }
                    "enh" -> {
                        // Here the first ':' ends the package, so the spec may contain ':' but the
                        // package may not.
                        val i = v.indexOf(':')
                        // The rule is kept only when EnhRule.parseSpec returns a spec. If it
                        // returns null, the line is dropped.
                        if (i>0) EnhRule.parseSpec(v.substring(i+1).trim())?.let { spec ->
                            enhRules += EnhRule(v.substring(0,i).trim(), spec.enh, spec.invert, spec.weight, spec.dark)
                        }
                    }
                    "btn" -> {
                        // The scope ends at the first ':', and the slot runs from there to the
                        // first '=' after it. For example, "*:vol_up=next" gives scope "*", slot
                        // "vol_up" and action "next".
                        val i = v.indexOf(':'); val j = if (i>0) v.indexOf('=', i) else -1
                        // If either separator is missing or they come in the wrong order, the line
                        // is dropped.
                        if (i>0 && j>i) btnRules += BtnRule(v.substring(0,i), v.substring(i+1,j), v.substring(j+1).trim())
                    }
                    "btn_hold_ms" -> v.toIntOrNull()?.let { c = c.copy(btnHoldMs = it.coerceIn(200, 2000)) }
                    "btn_repeat_delay_ms" -> v.toIntOrNull()?.let { c = c.copy(btnRepeatDelayMs = it.coerceIn(100, 2000)) }
                    "btn_repeat_ms" -> v.toIntOrNull()?.let { c = c.copy(btnRepeatMs = it.coerceIn(80, 1500)) }
                    "btn_reverse" -> c = c.copy(btnReverse = v.trim() == "1")
                    "btn_follow_rotation" -> c = c.copy(btnFollowRotation = v.trim() != "0")
                    "btn_guard_ms" -> v.toIntOrNull()?.let { c = c.copy(btnGuardMs = it.coerceIn(0, 300)) }
                    "app" -> { val i = v.lastIndexOf(':'); if (i>0) apps += AppMode(v.substring(0,i), Mode.fromKey(v.substring(i+1))) }
                    "idle_clean_s" -> v.toIntOrNull()?.let { c = c.copy(idleCleanS = it.coerceIn(0, 60)) }
                    "pen" -> { /* fixed value written by serialize() */ }
                    "ink" -> c = c.copy(penFast = v.trim() == "1")
                    "ink_w" -> v.toIntOrNull()?.let { c = c.copy(penNib = it.coerceIn(1, 12)) }
                    "ink_tile" -> { /* ignored */ }
                    "pen_gate_ms" -> v.toIntOrNull()?.let { c = c.copy(penGateMs = it.coerceIn(80, 600)) }
                    "worker" -> c = c.copy(penWorker = v.trim() == "1")
                    "wave_pen" -> v.toIntOrNull()?.let { c = c.copy(penWave = if (it < 0) 4 else it) }
                    "plot_tile" -> v.toIntOrNull()?.let { c = c.copy(penTile = it.coerceIn(16, 128)) }
                    "light_app" -> { val p = v.split(':')
                        // The last two fields are warm and cold, so the package may contain ':'.
                        // "com.a:10:40" stores com.a -> (32, 10), as (cold, warm).
                        if (p.size >= 3) {
                            // If warm or cold is not a number, the whole entry is skipped.
                            val warm = p[p.size-2].toIntOrNull(); val cold = p[p.size-1].toIntOrNull()
                            if (warm != null && cold != null)
                                lightApps[p.dropLast(2).joinToString(":")] = cold.coerceIn(0, 32) to warm.coerceIn(0, 32)
                        } }
                    "light_edit" -> c = c.copy(lightEdit = v.trim())
                    "preset" -> { val i = v.lastIndexOf(':'); if (i > 0) preset[v.substring(0, i)] = v.substring(i + 1) }
                    "profile" -> { val i = v.indexOf(':');
                        // The profile name ends at the first ':'. An entry for which Profile.parse
                        // returns null is dropped.
                        if (i > 0) Profile.parse(v.substring(0, i), v.substring(i + 1))?.let { profiles += it } }
                    else -> extra += line
                }
            }
            // a held goal lands only if a goal became active or safe mode was selected meanwhile
            pendingGoal?.let { if (c.adaptive in ADAPTIVE_GOALS || c.engineSafe) c = c.copy(adaptive = it) }
            // The per-package collections replace the defaults in one copy. extra keeps the
            // unrecognised lines in the order they were read.
            return c.copy(apps = apps, extra = extra, enhRules = enhRules, btnRules = btnRules, scrollApps = scrollApps, dragSettleApps = drag,
                adaptiveApps = engApps, lightApps = lightApps, presetOf = preset, profiles = profiles)
        }
    }

    /** Serialize back to config text, appending the unrecognised lines kept in |extra|. */
    fun serialize(): String = buildString {
        // This starts with '#', so parse() skips it when the file is read back.
        appendLine("# written by E-Ink Settings; the bridge reloads this within a second")
        appendLine("mode=${mode.key}")
        appendLine("settle_ms=$settleMs")
        appendLine("full_every=$fullEvery")
        appendLine("cold=$cold")
        appendLine("warm=$warm")
        appendLine("animate=${if (animate) 1 else 0}")
        appendLine("live=${if (live) 1 else 0}")
        appendLine("idle_clean_s=$idleCleanS")
        appendLine("clean_on_switch=$cleanOnSwitch")
        appendLine("bold_text=$boldText")
        appendLine("high_contrast=${if (highContrast) 1 else 0}")
        appendLine("pics_theme=${if (picturesFollowTheme) 1 else 0}")
        appendLine("off_pics_theme=${if (offPicturesFollowTheme) 1 else 0}")
        appendLine("adb_root=${if (adbRoot) 1 else 0}")
        // Written every time with fixed values, which parse() reads and discards.
        appendLine("bands=8"); appendLine("burst_ms=150")
        appendLine("pen=1")
        appendLine("ink=${if (penFast) 1 else 0}")
        appendLine("ink_w=$penNib")
        appendLine("pen_gate_ms=$penGateMs")
        appendLine("plot_tile=$penTile")
        appendLine("worker=${if (penWorker) 1 else 0}")
        // Omitted when negative. On reading, parse() also turns a negative wave_pen into 4.
        if (penWave >= 0) appendLine("wave_pen=$penWave")
        appendLine("cover_close=${if (coverClose) 1 else 0}")
        appendLine("deep_sleep_min=$deepSleepMin")
        appendLine("off_after_min=$offAfterMin")
        appendLine("sleep_fast=${if (sleepFast) 1 else 0}")
        // Must come before engine_goal. Otherwise, on reading back, the goal would be held as
        // pending and would land only because engine_mode=adaptive picks it up.
        appendLine("engine_mode=${engineMode()}")
        // engine_goal is written whenever a goal is set, whatever the engine mode.
        if (adaptive in ADAPTIVE_GOALS) appendLine("engine_goal=$adaptive")
        appendLine("cover_open=${if (coverOpen) 1 else 0}")
        appendLine("cover_open_any=${if (coverOpenAny) 1 else 0}")
        appendLine("cover_delay_ms=$coverDelayMs")
        appendLine("cover_skip_lock=${if (coverSkipLock) 1 else 0}")
        appendLine("cover_home=${if (coverHome) 1 else 0}")
        appendLine("skip_swipe=${if (skipSwipe) 1 else 0}")
        if (coverApp.isNotBlank()) appendLine("cover_app=$coverApp")
        if (powerApp.isNotBlank()) appendLine("power_app=$powerApp")
        appendLine("enh_default=$enhDefault"); appendLine("enh_invert=${if (enhInvert) 1 else 0}")
        appendLine("enh_dark=$enhDark")
        appendLine("enh_gray_pct=$enhGrayPct")
        // Sorted by key, because the edit helpers append changed entries at the end. Sorting keeps
        // the file order independent of edit order.
        enhRules.sortedBy { it.key }.forEach { appendLine("enh=${it.key}:${it.spec()}") }
        apps.sortedBy { it.pkg }.forEach { appendLine("app=${it.pkg}:${it.mode.key}") }
        // Sorted by scope and then by slot, so all rules for one package are grouped together.
        btnRules.sortedWith(compareBy({ it.scope }, { it.slot }))
            .forEach { appendLine("btn=${it.scope}:${it.slot}=${it.action}") }
        appendLine("btn_hold_ms=$btnHoldMs")
        appendLine("btn_repeat_delay_ms=$btnRepeatDelayMs")
        appendLine("btn_repeat_ms=$btnRepeatMs")
        appendLine("btn_reverse=${if (btnReverse) 1 else 0}")
        appendLine("btn_follow_rotation=${if (btnFollowRotation) 1 else 0}")
        appendLine("btn_guard_ms=$btnGuardMs")
        appendLine("volume_panel=${if (volumePanel) 1 else 0}")
        appendLine("scroll_pct=$scrollPct")
        appendLine("scroll_header_px=$scrollHeaderPx")
        appendLine("scroll_footer_px=$scrollFooterPx")
        appendLine("scroll_buttons=${if (scrollButtons) 1 else 0}")
        // toSortedMap orders the packages, keeping the output deterministic.
        scrollApps.toSortedMap().forEach { appendLine("scroll=${it.key}:${it.value}") }
        appendLine("clean_after_ime=$cleanAfterIme")
        appendLine("page_hold_ms=$pageHoldMs")
        appendLine("tap_zones=${if (tapZones) 1 else 0}")
        dragSettleApps.sorted().forEach { appendLine("drag=$it:settle") }
        adaptiveApps.toSortedMap().forEach { appendLine("engine_app=${it.key}:${it.value}") }
        // The stored pair is (cold, warm) but the line is written as warm then cold. This matches
        // how parse() reads the last two fields.
        lightApps.toSortedMap().forEach { (pkg, cw) -> appendLine("light_app=$pkg:${cw.second}:${cw.first}") }
        if (lightEdit.isNotEmpty()) appendLine("light_edit=$lightEdit")
        presetOf.toSortedMap().forEach { appendLine("preset=${it.key}:${it.value}") }
        // Profiles keep their list order and are not sorted.
        profiles.forEach { appendLine("profile=${it.name}:${it.spec()}") }
        // The unrecognised lines come last, in their original order.
        extra.forEach { appendLine(it) }
    }
}

/**
 * This package gets Mode.READING by default instead of the global mode.
 */
const val READER_PKG = "com.dorlarex.reader"
/**
 * "off" is not a member, so membership here means a goal is active.
 */
val ADAPTIVE_GOALS = setOf("auto", "speed", "balanced", "quality")

/**
 * Used only when the package has no AppMode entry of its own.
 */
private fun Config.defaultModeFor(pkg: String): Mode =
    if (pkg == READER_PKG) Mode.READING else mode

/**
 * "*" returns the global values. Its weight is -1 when bold text is 0, and its flag marking
 * per-package settings is always false. For a package, each value comes from its own entry where
 * one exists, otherwise from the global value.
 */
fun Config.scope(pkg: String): ScopeSettings = if (pkg == "*") {
    ScopeSettings(mode, enhDefault, enhInvert, if (boldText > 0) boldText else -1, scrollPct, false, enhDark)
} else {
    // firstOrNull picks the first match if parse kept duplicates. The edit helpers below remove
    // any old entry before appending, so they never create duplicates.
    val am = apps.firstOrNull { it.pkg == pkg }
    val r = enhRules.firstOrNull { it.key == pkg }
    // The sixth argument is true when the package appears in any per-package collection. presetOf
    // and profiles are not checked.
    ScopeSettings(am?.mode ?: defaultModeFor(pkg), r?.enh ?: enhDefault, r?.invert ?: enhInvert,
        r?.weight ?: -1, scrollApps[pkg] ?: scrollPct,
        am != null || r != null || pkg in scrollApps ||
            btnRules.any { it.scope == pkg } || pkg in dragSettleApps || pkg in adaptiveApps || pkg in lightApps,
        r?.dark?.takeIf { it >= 0 } ?: enhDark)
}

/**
 * Replaces the package's entry and appends it at the end of the list. serialize() sorts the list
 * again on output.
 */
fun Config.withScopeMode(pkg: String, m: Mode): Config =
    if (pkg == "*") copy(mode = m) else copy(apps = apps.filterNot { it.pkg == pkg } + AppMode(pkg, m))

/**
 * A null argument leaves that value unchanged, so callers pass only what they change.
 */
fun Config.withScopeEnh(pkg: String, enh: String? = null, invert: Boolean? = null, weight: Int? = null, dark: Int? = null): Config {
    if (pkg == "*" ) return copy(
        enhDefault = enh ?: enhDefault, enhInvert = invert ?: enhInvert,
        // The default scope's weight is the global bold text setting.
        boldText = weight?.coerceAtLeast(0) ?: boldText,
        enhDark = dark ?: enhDark
    )
    // A package without a rule starts from the current global enhancement and invert, with weight
    // -1, meaning no weight of its own.
    val base = enhRules.firstOrNull { it.key == pkg } ?: EnhRule(pkg, enhDefault, enhInvert, -1)
    val r = base.copy(enh = enh ?: base.enh,
            invert = invert ?: base.invert, weight = weight ?: base.weight,
            dark = dark ?: base.dark)
    // New copies go to the end, like withScopeMode.
    return copy(enhRules = enhRules.filterNot { it.key == pkg } + r)
}

/**
 * The map's + replaces any earlier value for the package. The value is stored as given, and
 * parse() clamps it to 20..100 on the next read.
 */
fun Config.withScopeScroll(pkg: String, pct: Int): Config =
    if (pkg == "*") copy(scrollPct = pct) else copy(scrollApps = scrollApps + (pkg to pct))

/**
 * Removes any rule for this scope and slot, then adds the new one. A null action leaves only the
 * removal, so btnAction falls back for that slot.
 */
fun Config.withScopeBtn(pkg: String, slot: String, action: String?): Config =
    copy(btnRules = btnRules.filterNot { it.scope == pkg && it.slot == slot } +
        action?.let { BtnRule(pkg, slot, it) }.let { listOfNotNull(it) })

/**
 * Looks up the package's rule first, then the "*" rule, then BtnActions.defaults, and finally
 * "none". For example, with only "*:vol_up=next" set, btnAction("com.a", "vol_up") returns "next".
 */
fun Config.btnAction(pkg: String, slot: String): String =
    btnRules.firstOrNull { it.scope == pkg && it.slot == slot }?.action
        ?: (if (pkg != "*") btnRules.firstOrNull { it.scope == "*" && it.slot == slot }?.action
        else null)
        ?: BtnActions.defaults[slot]
        ?: "none"

/**
 * The profile's dark value is not passed, so the scope keeps its current dark setting. presetOf
 * records the profile name, which profileOf later reports.
 */
fun Config.applyProfile(pkg: String, p: Profile): Config =
    withScopeMode(pkg, p.mode).withScopeEnh(pkg, p.enh, p.invert, p.weight).copy(presetOf = presetOf + (pkg to p.name))

/**
 * Clears the package's entries from the per-package collections, so its values fall back to the
 * globals. Profiles and the global fields are left untouched.
 */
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
        // Reads the value after the first '=' on the first light_own= line.
        Store.file(ctx, "state").readLines()
            .firstOrNull { it.startsWith("light_own=") }?.substringAfter('=')?.trim().orEmpty()
    } catch (e: Exception) {
        ""
    }).ifEmpty { "*" }

// The app in front, recorded in the bridge's state file; "*", the whole device, when there is none.
fun frontApp(ctx: Context): String {
    // BridgeStateParser turns the state file's lines into a map that is read by key.
    val state = try {
        // An unreadable file gives an empty map.
        BridgeStateParser(Store.file(ctx, "state").readLines())
    } catch (e: Exception) {
        // A missing or unreadable file results in the "*" fallback below.
        emptyMap()
    }
    // A blank value, this app's own package, or any package whose name contains "launcher" counts
    // as having no front app.
    return state["fg"]?.takeIf { it.isNotBlank() && it != ctx.packageName && !it.contains("launcher") } ?: "*"
}

/**
 * Saves to the package only if it already has its own light. Otherwise the edit goes to the global
 * values. For example, when com.a has no entry, withShownLight("com.a", 5, 7) sets the global cold
 * to 5 and warm to 7.
 */
fun Config.withShownLight(pkg: String, c: Int = lightOf(pkg).first, w: Int = lightOf(pkg).second) =
    withLight(if (pkg in lightApps) pkg else "*", c, w)

// Carry the shown scope's current value into the scope the app lives in, so
// editing a borrowed value saves it as that app's own instead of touching the
// scope it was borrowed from.
fun Config.lightSavedFor(pkg: String, shown: String): Config {
    // Example: with shown="*" and pkg="com.a", the global (cold, warm) is copied into lightApps
    // for com.a.
    val (c, w) = lightOf(shown)
    return withLight(pkg, c, w)
}

/**
 * The per-package values are clamped to 0..32, and the pair is stored as (cold, warm). The global
 * cold and warm are set without clamping.
 */
fun Config.withLight(pkg: String, c: Int = lightOf(pkg).first, w: Int = lightOf(pkg).second): Config =
    if (pkg == "*") copy(cold = c, warm = w)
    else copy(lightApps = lightApps + (pkg to (
        c.coerceIn(0, 32) to w.coerceIn(0, 32))))

/**
 * Built from the resolved scope, so inherited global values appear as the profile's own. The name
 * is "Custom" when no preset was recorded.
 */
fun Config.profileOf(pkg: String): Profile {
    val s = scope(pkg)
    return Profile(presetOf[pkg] ?: "Custom", s.mode, s.enh, s.invert, s.weight)
}
