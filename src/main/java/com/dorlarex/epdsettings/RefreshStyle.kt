package com.dorlarex.epdsettings

// Refresh styles offered for the whole device and for single apps. Each style is a mode plus a
// refresh goal; alsoModes are further modes that read as the same style, and anyGoal lets a style
// match whatever goal is set.
object RefreshStyle {
    /**
     * Key for an app with no settings of its own; passing it to apply removes them.
     */
    const val AS_DEVICE = ""

    data class Choice(
        val key: String, val title: String, val mode: Mode, val goal: String,
        val alsoModes: Set<Mode> = emptySet(), val anyGoal: Boolean = false,
    )

    val device = listOf(
        Choice("auto", "Auto", Mode.FAST, "auto"),
        Choice("fast", "Fast", Mode.A2, "speed"),
        Choice("quality", "Quality", Mode.QUALITY, "quality"),
        Choice("calm", "Page by page", Mode.REGAL, "quality", setOf(Mode.READING), anyGoal = true),
    )

    // In an app, page by page uses the reading mode; apps also get a Web style.
    val app = device.map {
        // In apps, page by page is set with the reading mode, yet an app still on the regal mode
        // reads as the same style.
        if (it.key == "calm") it.copy(mode = Mode.READING, alsoModes = setOf(Mode.REGAL)) else it
    } + Choice("web", "Web", Mode.WEB, "auto", anyGoal = true)

    private fun matches(ch: Choice, mode: Mode, goal: String) =
        (mode == ch.mode || mode in ch.alsoModes) && (ch.anyGoal || goal == ch.goal)

    fun current(c: Config, pkg: String): String? {
        // "*" is the device scope; null means no style matches its mode and goal, which title
        // shows as Custom.
        if (pkg == "*") return device.firstOrNull { matches(it, c.mode, c.adaptive) }?.key
        // An app with no settings of its own follows the device.
        if (c.apps.none { it.pkg == pkg } && pkg !in c.adaptiveApps && pkg != READER_PKG)
            return AS_DEVICE
        // The app's own goal, else the device's.
        val goal = c.adaptiveApps[pkg] ?: c.adaptive
        return app.firstOrNull { matches(it, c.scope(pkg).mode, goal) }?.key
    }

    fun apply(c: Config, pkg: String, key: String): Config {
        if (pkg == "*") {
            val s = device.first { it.key == key }
            return c.copy(mode = s.mode, adaptive = s.goal)
        }
        // Back to the device's style: drop the app's own settings.
        if (key == AS_DEVICE)
            return c.copy(apps = c.apps.filterNot { it.pkg == pkg }, adaptiveApps = c.adaptiveApps - pkg)
        val s = app.first { it.key == key }
        return c.withScopeMode(pkg, s.mode).copy(adaptiveApps = c.adaptiveApps + (pkg to s.goal))
    }

    /**
     * [pkg]'s style [by] steps on from its current one; an unknown current style counts as the
     * first entry, and the ends hold.
     */
    fun step(c: Config, pkg: String, by: Int): Config {
        val keys = (if (pkg == "*") device else app).map { it.key }
        return apply(c, pkg, keys[(keys.indexOf(current(c, pkg)).coerceAtLeast(0) + by).coerceIn(0, keys.size - 1)])
    }

    /**
     * Device styles come first, so REGAL gives "quality"; a mode no style offers gives "auto".
     */
    fun goalFor(mode: Mode) = (device + app).firstOrNull { it.mode == mode }?.goal ?: "auto"

    /**
     * A device scope with fullEvery at -1 reads Manual whatever its mode.
     */
    fun title(c: Config, pkg: String): String =
        if (c.fullEvery == -1 && pkg == "*") "Manual"
        else current(c, pkg)?.let { key ->
            if (key == AS_DEVICE) "As device" else (device + app).first { it.key == key }.title
        } ?: "Custom"
}
