package com.dorlarex.epdsettings

/** Apply a profile and the refresh goal that goes with its mode: globally on
 *  "*", otherwise as the app's adaptive entry. */
fun Config.applyStyle(pkg: String, p: Profile): Config {
    val next = applyProfile(pkg, p)
    // The goal is set after the profile, so it overrides whatever the profile left there.
    val goal = RefreshStyle.goalFor(p.mode)
    return if (pkg == "*") next.copy(adaptive = goal)
    else next.copy(adaptiveApps = next.adaptiveApps + (pkg to goal))
}

/** Rewrites a raw button-log line into readable prose. */
fun friendlyBtnLine(raw: String): String {
    val line = raw.trim()
    // For example, "upper tap -> next_page" gives "Upper tap: Next page", and "both -> touch_lock"
    // gives "Both: Toggle touch lock".
    val use = Regex("^(upper|lower|both)\\s*(tap|hold|held)?\\s*->\\s*(.+)$")
        .find(line)
    if (use != null) {
        val slot = use.groupValues[1]
        val phase = use.groupValues[2]
        val inner = use.groupValues[3]
        val slotLabel = slot.replaceFirstChar { it.uppercase() } +
            (if (phase.isNotEmpty()) " $phase" else "")
        // Only the first word of the inner text, cut at a space or colon, is looked up.
        val action = inner.substringBefore(' ').substringBefore(':').trim()
        val done = when {
            inner.startsWith("volume panel") -> "Volume panel"
            BtnActions.label(action) != action -> BtnActions.label(action)
            else -> inner.substringBefore(" : ").replace('_', ' ')
                .replaceFirstChar { it.uppercase() }
        }
        return "$slotLabel: $done"
    }
    val asleep = Regex("^(upper|lower|both): pressed while asleep.*$").find(line)
    if (asleep != null) {
        val slot = asleep.groupValues[1].replaceFirstChar { it.uppercase() }
        return "$slot: ignored while asleep"
    }
    // Any other line is only de-underscored and capitalised.
    return line.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Package scopes with their own settings, without "*" and the notification shade. */
fun Config.ownScopes(): Set<String> = (
    apps.map { it.pkg } + enhRules.map { it.pkg } + btnRules.map { it.scope } +
        scrollApps.keys + adaptiveApps.keys + lightApps.keys + dragSettleApps
    ).filterNot { it == "*" || it == "NotificationShade" }.toSet()
