/*
 * Pins the rules of Config as JUnit checks: how its text format parses, clamps and drops lines,
 * that serialize and parse round-trip, how app scopes fall back to the device and reset, and the
 * views built on Config such as light, presets, button sets and refresh styles. Most tests build a
 * Config from lines with p and compare whole values or lists of fields, so one assertion covers
 * several settings. The last test also pins the friendly button log lines, unit strings under a US
 * locale and the ink slider's snapping.
 */
package com.dorlarex.epdsettings

import java.util.Locale
import org.junit.Assert.*
import org.junit.Test

class ConfigRulesTest {
    /**
     * Joins the lines with line breaks and parses them as one file.
     */
    private fun p(vararg l: String) = Config.parse(l.joinToString("\n"))

    /**
     * One file mixing valid, repeated, out-of-range and malformed lines; each assertion below
     * checks what survives.
     */
    @Test fun parseClampsBoldBooleansAndKeys() {
        val c = p("settle_ms=5", "cold=40", "warm=-2", "full_every=-9", "cover_delay_ms=99999", "ink_w=0",
            "settle_ms=x", "bold_text=1", "mode=regal", "wave_pen=7", "wave_pen=-3", "# c", "novalue", "animate=2", "sleep_fast=2",
            "off_pics_theme=yes", "tap_zones=yes", "foo = bar", "enh_default=text,invert", "scroll=com.a:150",
            "scroll=com.a:30", "scroll=com.b", "scroll=:50", "app=com.a:fast", "app=com.a:zzz", "drag=com.a:settle",
            "drag=com.b: settle", "engine_app=com.a: speed ", "engine_app=com.b:bogus", "light_app=x:y:10:40",
            "light_app=z:1", "btn=global:up=a=b", "btn=:up=x", "enh=com.a/A:all,dark=9", "enh=com.b:bogus",
            "preset=a:b:Night", "profile=P:fast:text", "profile=Q:fast:bogus", "pen=0", "enh_trial=x")
        // Out-of-range numbers clamp to their range: cold 40 reads as 32, warm -2 as 0, full_every
        // -9 as -1, cover_delay_ms 99999 as 10000.
        assertEquals(listOf(60, 32, 0, -1, 10000, 1, 300, 4), listOf(c.settleMs, c.cold, c.warm, c.fullEvery,
            c.coverDelayMs, c.penNib, c.boldText, c.penWave))
        assertEquals(Mode.REGAL, c.mode)
        // Values other than 0 and 1 are read per key: animate=2 gives true but sleep_fast=2 false,
        // off_pics_theme=yes true but tap_zones=yes false; enh_default=text,invert sets both
        // enhDefault and enhInvert.
        assertEquals(listOf(true, false, true, false, true, "text"), listOf(c.animate, c.sleepFast,
            c.offPicturesFollowTheme, c.tapZones, c.enhInvert, c.enhDefault))
        // Unknown key=value lines are kept verbatim, spaces included; the comment and the line
        // without '=' are not.
        assertEquals(listOf("foo = bar"), c.extra)
        // The later com.a line wins; a line without a value or with an empty package is dropped.
        assertEquals(mapOf("com.a" to 30), c.scrollApps)
        // App modes keep every line in order, duplicates included, and the unknown mode key zzz
        // reads as QUALITY.
        assertEquals(listOf(AppMode("com.a", Mode.FAST), AppMode("com.a", Mode.QUALITY)), c.apps)
        // Only an exact "settle" after the colon counts; " settle" with a space is dropped.
        assertEquals(listOf("com.a"), c.dragSettleApps)
        // Engine goals are trimmed, and an unknown goal drops the line.
        assertEquals(mapOf("com.a" to "speed"), c.adaptiveApps)
        // The package part may hold a colon: x:y:10:40 is kept under "x:y" as (32 to 10), with 40
        // clamped to 32; z:1 has too few fields and is dropped.
        assertEquals(mapOf("x:y" to (32 to 10)), c.lightApps)
        // The action keeps its own '='; an empty scope drops the rule.
        assertEquals(listOf(BtnRule("global", "up", "a=b")), c.btnRules)
        // A package/activity scope is accepted, and an ink spec that does not parse drops the
        // rule.
        assertEquals(listOf(EnhRule("com.a/A", "all", false, -1, 9)), c.enhRules)
        assertEquals(mapOf("a:b" to "Night"), c.presetOf)
        // A profile whose ink spec does not parse is dropped.
        assertEquals(listOf(Profile("P", Mode.FAST, "text", false, -1)), c.profiles)
        // bold_text clamps to 0..300.
        assertEquals(listOf(0, 0, 300, 150), listOf("0", "-4", "900", "150").map { p("bold_text=$it").boldText })
        assertEquals(Mode.QUALITY, Mode.fromKey(""))
        // A later enh_invert line overrides the invert set by enh_default.
        assertFalse(p("enh_default=text,invert", "enh_invert=0").enhInvert)
    }

    /**
     * engine_mode and engine_goal combine into engineMode, adaptive and engineTelemetry; a goal
     * given before the mode still applies once the mode is adaptive or safe.
     */
    @Test fun engineModeOrderAndHeldGoal() {
        fun e(vararg l: String) = p(*l).let { Triple(it.engineMode(), it.adaptive, it.engineTelemetry) }
        assertEquals(Triple("adaptive", "speed", true), e("engine_mode=adaptive", "engine_goal=speed"))
        assertEquals(Triple("adaptive", "speed", true), e("engine_goal=speed", "engine_mode=adaptive"))
        // Under adaptive an unknown goal becomes "auto".
        assertEquals(Triple("adaptive", "auto", true), e("engine_mode=adaptive", "engine_goal=bogus"))
        assertEquals(Triple("safe", "speed", true), e("engine_goal=speed", "engine_mode=safe"))
        // The safe mode key with no goal leaves adaptive at "off"; observe drops any goal, and
        // disabled also turns telemetry off.
        assertEquals(Triple("safe", "off", true), e("engine_mode=safe"))
        assertEquals(Triple("observe", "off", true), e("engine_goal=speed", "engine_mode=observe"))
        assertEquals(Triple("disabled", "off", false), e("engine_mode=adaptive", "engine_mode=disabled"))
        assertEquals(Triple("adaptive", "quality", true), e("engine_mode=safe", "engine_goal=quality", "engine_mode=adaptive"))
        assertEquals(Triple("adaptive", "quality", true), e("engine_goal=speed", "engine_mode=adaptive", "engine_goal=quality"))
        // Configs built directly, not from lines, come back unchanged through serialize and parse.
        for (c in listOf(Config(engineSafe = true, adaptive = "balanced"), Config(adaptive = "speed"),
                Config(engineTelemetry = false)))
            assertEquals(c, Config.parse(c.serialize()))
    }

    @Test fun serializeRoundTrip() {
        // Every field is set positionally to a value off its default; the round trip gives it back
        // except penWave, which reads back as 4.
        val c = Config(Mode.A2, 300, -1, 3, 30, false, false, 20, 2, 150, true, true, false, false,
            listOf(AppMode("a", Mode.WEB), AppMode("b", Mode.FAST)), listOf("zz=1"), false, 7, 90, -1, false, 64,
            false, 0, 60, true, "quality", true, false, false, true, 500, "cov", true, true, false, "pw", "all",
            true, 40, 30, listOf(EnhRule("a", "text", true, 120, 5), EnhRule("b/C", "off", false, -1)),
            listOf(BtnRule("*", "ut", "back"), BtnRule("a", "lh", "repeat")), 300, 200, 100, true, false, 20,
            false, 50, 10, 20, true, mapOf("a" to 40), 0, 100, true, listOf("a", "b"), mapOf("a" to "off"),
            mapOf("a" to (1 to 2)), "a", mapOf("a" to "Night"), listOf(Profile("Z", Mode.REGAL, "all", true, 9)))
        val text = c.serialize()
        assertEquals(c.copy(penWave = 4), Config.parse(text))
        // Unknown lines from extra are written at the end.
        assertTrue(text.endsWith("zz=1\n"))
        // engine_mode is written before engine_goal.
        assertTrue(text.indexOf("engine_mode=adaptive") < text.indexOf("engine_goal=quality"))
    }

    @Test fun scopeEditsLookupAndReset() {
        val base = Config(mode = Mode.FAST, enhDefault = "text", enhDark = 7, boldText = 0, scrollPct = 50)
        // scope("*") is the device; an app without settings falls back to it, except READER_PKG,
        // which defaults to READING.
        assertEquals(ScopeSettings(Mode.FAST, "text", false, -1, 50, false, 7), base.scope("*"))
        assertEquals(ScopeSettings(Mode.READING, "text", false, -1, 50, false, 7), base.scope(READER_PKG))
        // Edits on "*" change the device fields, and weight -5 clamps to boldText 0; the rule for
        // "a" takes the device's enh and invert at that moment, so setting the device to off
        // afterwards leaves "a" on all and inverted.
        val c = base.withScopeEnh("*", "all", true, -5, 3).withScopeEnh("a", weight = 90)
            .withScopeEnh("*", enh = "off").withScopeMode("a", Mode.A2).withScopeScroll("a", 30)
            .withScopeScroll("*", 60)
        assertEquals(listOf("off", true, 0, 3, 60), listOf(c.enhDefault, c.enhInvert, c.boldText, c.enhDark, c.scrollPct))
        assertEquals(ScopeSettings(Mode.A2, "all", true, 90, 30, true, 3), c.scope("a"))
        // Setting a mode again moves the app to the end of the list.
        assertEquals(listOf(AppMode("b", Mode.FAST), AppMode("a", Mode.WEB)),
            c.withScopeMode("b", Mode.FAST).withScopeMode("a", Mode.WEB).apps)
        // An app counts as overridden once it has its own light.
        assertTrue(Config(lightApps = mapOf("b" to (1 to 1))).scope("b").overridden)
        assertEquals(5, Config(enhRules = listOf(EnhRule("a", "off", false, -1, 5))).scope("a").dark)
        val b = c.withScopeBtn("*", "ut", "back").withScopeBtn("a", "ut", "refresh").withScopeBtn("a", "ut", "next_page")
            .withScopeBtn("a", "lt", "none").withScopeBtn("a", "lt", null)
        // Lookup goes app rule, then device rule, then the built-in action ("vol_down" for lt); a
        // null action removes the app rule, and an unknown slot reads "none".
        assertEquals(listOf("next_page", "back", "back", "vol_down", "none"), listOf(b.btnAction("a", "ut"),
            b.btnAction("b", "ut"), b.btnAction("*", "ut"), b.btnAction("a", "lt"), b.btnAction("a", "zz")))
        val r = b.copy(enhRules = b.enhRules + EnhRule("a/X", "all", false, -1), dragSettleApps = listOf("a"),
            adaptiveApps = mapOf("a" to "speed"), presetOf = mapOf("a" to "Night")).withLight("a", 1, 2)
            .withScopeMode("b", Mode.WEB).resetScope("a")
        // resetScope drops every entry for "a", its activity rule a/X, light, drag, goal and
        // preset included, and keeps b's mode and the device button rule.
        assertEquals(c.copy(apps = listOf(AppMode("b", Mode.WEB)), enhRules = emptyList(), scrollApps = emptyMap(),
            btnRules = listOf(BtnRule("*", "ut", "back"))), r)
        assertFalse(r.scope("a").overridden)
    }

    /**
     * Light clamps to 0..32 and falls back to the device pair; withShownLight edits an app's own
     * light when it has one and the device otherwise; lightSavedFor seeds an app from the named
     * scope.
     */
    @Test fun lightAndProfile() {
        val c = Config(cold = 5, warm = 6)
        assertEquals(5 to 6, c.lightOf("a"))
        val l = c.withLight("a", 40, -3)
        assertEquals(32 to 0, l.lightOf("a"))
        assertEquals(listOf(9, 6), c.withLight("*", 9).let { listOf(it.cold, it.warm) })
        assertEquals(32 to 1, l.withShownLight("a", w = 1).lightOf("a"))
        assertEquals(listOf(5, 7, 0), c.withShownLight("b", w = 7).let { listOf(it.cold, it.warm, it.lightApps.size) })
        assertEquals(32 to 0, l.lightSavedFor("b", "a").lightOf("b"))
        assertEquals(5 to 6, l.lightSavedFor("b", "*").lightOf("b"))
        val night = Profile.presets[2]
        // Without a preset the profile reads as Custom with QUALITY mode and no ink boost.
        assertEquals(Profile("Custom", Mode.QUALITY, "off", false, -1), c.profileOf("a"))
        // Night on an app sets its goal to quality and keeps the device dark value; Browsing on
        // the device sets the device goal to auto.
        val s = c.copy(enhDark = 4).applyStyle("a", night)
        assertEquals(night, s.profileOf("a"))
        assertEquals(listOf("quality", 4), listOf(s.adaptiveApps["a"], s.scope("a").dark))
        assertEquals(Profile.presets[1], s.applyStyle("*", Profile.presets[1]).profileOf("*"))
        assertEquals("auto", s.applyStyle("*", Profile.presets[1]).adaptive)
    }

    @Test fun enhSpecAndProfileSpec() {
        // Later items override earlier ones, empty items are skipped, and weight and dark clamp to
        // 300 and 100; an empty spec means off with weight and dark unset (-1).
        assertEquals(EnhRule.Companion.Spec("off", true, 300, 100), EnhRule.parseSpec("text,invert,,weight=500,dark=150,off"))
        assertEquals(EnhRule.Companion.Spec("off", false, -1, -1), EnhRule.parseSpec(""))
        // An unknown item or a bad number rejects the whole spec.
        assertEquals(listOf(null, null, null), listOf("bogus", "weight=x", "dark=").map { EnhRule.parseSpec(it) })
        assertEquals("text,invert,weight=120", EnhRule("a/b", "text", true, 120).spec())
        // spec() leaves out weight and dark at -1 but writes 0.
        assertEquals("all,weight=0,dark=0", EnhRule("a", "all", false, 0, 0).spec())
        for (pr in Profile.presets) assertEquals(pr, Profile.parse(pr.name, pr.spec()))
        // A profile spec needs a mode before a colon and a valid ink spec; an unknown mode key
        // falls back to QUALITY.
        assertEquals(listOf(null, null, null), listOf(":text", "reading", "reading:bogus").map { Profile.parse("n", it) })
        assertEquals(Profile("n", Mode.QUALITY, "all", false, -1), Profile.parse("n", "zzz:all"))
    }

    @Test fun buttonSets() {
        val c = Config()
        val (volume, pages, scroll) = ButtonSets.all
        // The default device set is the first of ButtonSets.all; applying a set replaces a custom
        // slot, and an app without rules follows the device.
        assertEquals(volume, ButtonSets.current(c, "*"))
        val g = ButtonSets.apply(c.withScopeBtn("*", "uh", "back"), "*", pages)
        assertEquals(listOf(pages, pages), listOf(ButtonSets.current(g, "*"), ButtonSets.current(g, "a")))
        val a = ButtonSets.apply(g, "a", volume)
        // Giving app a the volume set while the device has pages leaves 10 rules, and a reports
        // volume.
        assertEquals(listOf(pages, volume, 10), listOf(ButtonSets.current(a, "*"), ButtonSets.current(a, "a"), a.btnRules.size))
        val s = ButtonSets.apply(a, "a", scroll)
        assertEquals(scroll, ButtonSets.current(s, "a"))
        assertEquals(listOf(volume, volume), ButtonSets.apply(s, "*", volume).let {
            // Once the device is back on volume, resetting a makes it follow the device.
            listOf(ButtonSets.current(it, "*"), ButtonSets.current(it.resetScope("a"), "a")) })
        // A rule for a slot outside the sets makes the set Custom (null).
        assertNull(ButtonSets.current(s.withScopeBtn("a", "both", "back"), "a"))
    }

    @Test fun refreshStyles() {
        val c = Config()
        // A plain Config matches no device style (Custom, or Manual when fullEvery is -1); an app
        // follows the device by default even when the device is manual, and READER_PKG defaults to
        // calm, titled Page by page.
        assertEquals(listOf(null, "Custom", "Manual"), listOf(RefreshStyle.current(c, "*"), RefreshStyle.title(c, "*"),
            RefreshStyle.title(c.copy(fullEvery = -1), "*")))
        assertEquals(listOf(RefreshStyle.AS_DEVICE, "As device", "calm", "Page by page"), listOf(RefreshStyle.current(c, "a"),
            RefreshStyle.title(c.copy(fullEvery = -1), "a"), RefreshStyle.current(c, READER_PKG), RefreshStyle.title(c, READER_PKG)))
        // Every named style reads back after apply, on the device and on an app.
        for (ch in RefreshStyle.device) assertEquals(ch.key, RefreshStyle.current(RefreshStyle.apply(c, "*", ch.key), "*"))
        for (ch in RefreshStyle.app) assertEquals(ch.key, RefreshStyle.current(RefreshStyle.apply(c, "a", ch.key), "a"))
        val calm = RefreshStyle.apply(c, "a", "calm")
        // calm on an app sets READING mode and the quality goal.
        assertEquals(listOf(Mode.READING, "quality"), listOf(calm.scope("a").mode, calm.adaptiveApps["a"]))
        // A device in READING or an app in REGAL reads as calm even with the goal speed, but an
        // app with only a speed goal matches nothing.
        assertEquals("calm", RefreshStyle.current(c.copy(mode = Mode.READING, adaptive = "speed"), "*"))
        assertEquals("calm", RefreshStyle.current(c.withScopeMode("a", Mode.REGAL).copy(adaptive = "speed"), "a"))
        assertNull(RefreshStyle.current(c.copy(adaptiveApps = mapOf("a" to "speed")), "a"))
        assertEquals("Fast", RefreshStyle.title(RefreshStyle.apply(c, "a", "fast").copy(adaptive = "quality"), "a"))
        assertEquals(RefreshStyle.AS_DEVICE, RefreshStyle.current(RefreshStyle.apply(calm, "a", RefreshStyle.AS_DEVICE), "a"))
        // goalFor gives the engine goal for each mode.
        assertEquals(listOf("quality", "quality", "auto", "speed", "auto", "quality"),
            listOf(Mode.REGAL, Mode.READING, Mode.WEB, Mode.A2, Mode.FAST, Mode.QUALITY).map { RefreshStyle.goalFor(it) })
    }

    @Test fun friendlyLinesUnitsAndSnap() {
        // Each raw log line on the right maps to the sentence on the left, including lines with
        // counts and an unknown event.
        assertEquals(listOf("Upper tap: Next page", "Both: Toggle touch lock", "Lower hold: Volume panel",
            "Upper held: Some thing", "Lower: ignored while asleep", "Boot done x", "Upper: Repeat the tap action"),
            listOf(" upper tap -> next_page", "both->touch_lock", "lower hold -> volume panel up", "upper held -> some_thing : 3",
                "lower: pressed while asleep (2)", "boot_done x", "upper -> repeat:7").map(::friendlyBtnLine))
        // Pins the locale so the unit strings use a decimal point.
        Locale.setDefault(Locale.US)
        assertEquals(listOf("1.5 s", "1.25 s", "0.0 s", "none", "0.50 in"),
            listOf(Units.seconds(1500), Units.seconds(1250), Units.seconds(0), Units.inches(0), Units.inches(150)))
        // 5 steps on 0..300 give stops every 50, so 74 goes to 50, 76 to 100 and 340 is clamped to
        // 300; with no steps the value is only clamped (-5 to 0, 123.4 kept); on 100..300 with 3
        // steps 126 goes to 150.
        assertEquals(listOf(50f, 100f, 300f, 0f, 123.4f, 150f), listOf(inkSliderSnap(0f..300f, 5, 300f, 74f),
            inkSliderSnap(0f..300f, 5, 300f, 76f), inkSliderSnap(0f..300f, 5, 300f, 340f), inkSliderSnap(0f..300f, 0, 300f, -5f),
            inkSliderSnap(0f..300f, 0, 300f, 123.4f), inkSliderSnap(100f..300f, 3, 200f, 126f)))
    }
}
