/*
 * Builds the settings pages as composables that take the current Config and a save callback. A
 * page reads what it shows through Config's scope lookups and, on a tap or a released slider,
 * passes a changed copy of the Config to save, so no page keeps its own copy of the Config. Pages
 * for one app take its package, and "*" stands for the device, so InkBoost and Buttons serve both
 * the device pages and AppPage. FORM describes the remaining scalar settings as Field rows, and
 * FormPage picks each row by the runtime type of its value. Ink sliders preview through
 * ConfigStore.saveWithTrial while they move and save when let go.
 */
package com.dorlarex.epdsettings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * Ink boost choices as (stored key, shown title) pairs; InkBoost marks the one equal to the
 * scope's enh, and the first page looks up the device's enhDefault here to show its title.
 */
val ENH = listOf("off" to "Off", "text" to "Text only", "all" to "Everything")

/**
 * Device-wide refresh style and mode; each tap saves the change at once through save.
 */
@Composable
fun StylePage(c: Config, save: (Config) -> Unit) {
    // Null when the device settings match none of RefreshStyle.device.
    val now = RefreshStyle.current(c, "*")
    // A style row is marked only while full cleans are not set to manual (-1), so a manual setup
    // never shows a named style as chosen.
    RefreshStyle.device.forEach { s -> Item(s.title, mark = s.key == now && c.fullEvery != -1) { save(RefreshStyle.apply(c, "*", s.key)) } }
    // Stands in for the choice when nothing above is marked; the tests pin its title as "Custom"
    // for a plain Config and "Manual" when fullEvery is -1.
    if (c.fullEvery == -1 || now == null) Item(RefreshStyle.title(c, "*"), mark = true)
    Head("Mode")
    // Marking compares with c.mode directly, and a tap sets the mode of the device scope only.
    Mode.shown.forEach { m -> Item(m.title, mark = c.mode == m, sub = m.blurb) { save(c.withScopeMode("*", m)) } }
}

/** Off / text / all, invert, weight and dark of [pkg]'s ink boost. */
@Composable
fun InkBoost(c: Config, pkg: String, save: (Config) -> Unit) {
    val ctx = LocalContext.current
    val s = c.scope(pkg)
    // Preview while a slider moves: the changed Config goes to saveWithTrial together with this
    // scope's whole ink boost spec, built from the scope after the edit, e.g.
    // "text,invert,weight=120" for text, inverted, weight 120 and no dark.
    val trial: (Config) -> Unit = { n ->
        ConfigStore.saveWithTrial(ctx, n, n.scope(pkg).let { EnhRule(pkg, it.enh, it.invert, it.weight, it.dark).spec() })
    }
    // The device page already carries the "Ink boost" title, so the heading is added only on an
    // app's page.
    if (pkg != "*") Head("Ink boost")
    ENH.forEach { (k, t) -> Item(t, mark = s.enh == k) { save(c.withScopeEnh(pkg, k)) } }
    // Invert flips the scope's current value, which for an app without its own rule comes from the
    // device.
    Item("Invert", onOff(s.invert)) { save(c.withScopeEnh(pkg, invert = !s.invert)) }
    // A weight of -1 (none set) is shown at 0; the slider's 0..300 matches the cap that spec
    // parsing applies (weight=500 reads as 300), and both the preview and the release write
    // through withScopeEnh.
    InkSlider("Weight", s.weight.coerceAtLeast(0), 300, { trial(c.withScopeEnh(pkg, weight = it)) }) { save(c.withScopeEnh(pkg, weight = it)) }
    // Dark runs 0..100, matching the parse cap where dark=150 reads as 100.
    InkSlider("Dark", s.dark, 100, { trial(c.withScopeEnh(pkg, dark = it)) }) { save(c.withScopeEnh(pkg, dark = it)) }
}

/** 0..[max] in steps of 10: a drag previews through [onLive] and saves where it is let go; a tap on
 *  the track snaps (inkSliderPointerHandler). The track's taps take the press from the slider, so
 *  the track follows a drag itself: the slider's own drag would start where the last one ended. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InkSlider(label: String, value: Int, max: Int, onLive: (Int) -> Unit, onChange: (Int) -> Unit) {
    // Position shown while the finger is down; keyed on value, so a newly saved value replaces any
    // leftover drag position.
    val live = remember(value) { mutableStateOf(value.toFloat()) }
    // The pointer handlers below restart only when value changes, so they reach the latest
    // callbacks through these updated states.
    val l by rememberUpdatedState(onLive); val ch by rememberUpdatedState(onChange)
    // One stop every 10: max 300 gives 29 steps, i.e. 31 positions 0, 10, ..., 300; max 100 gives
    // 9 steps and 11 positions.
    val range = 0f..max.toFloat(); val steps = max / 10 - 1
    val lf: (Float) -> Unit = { l(it.roundToInt()) }; val cf: (Float) -> Unit = { ch(it.roundToInt()) }
    // Track drag: the finger's x as a share of the track width maps linearly onto 0..max, e.g. x
    // 150 on a 600 px track gives 75 before snapping, and the last snapped value is saved when the
    // drag ends.
    val drag: suspend PointerInputScope.() -> Unit = {
        detectHorizontalDragGestures(onDragEnd = { cf(live.value) }) { p, _ ->
            val v = inkSliderSnap(range, steps, max.toFloat(), p.position.x / size.width * max)
            // Only a change of stop updates the state and previews, so saveWithTrial runs once per
            // stop crossed instead of on every pointer move.
            if (v != live.value) { live.value = v; lf(v) }
        }
    }
    // The number beside the label follows the live position, not the saved value.
    Item(label, "${live.value.roundToInt()}")
    // The slider's own moves preview and its release saves; the two pointerInput handlers on the
    // track, keyed on value, handle taps and drags there and restart when value changes.
    Slider(live.value, { live.value = it; lf(it) }, Modifier.padding(horizontal = 16.dp).semantics { contentDescription = label },
        onValueChangeFinished = { cf(live.value) }, steps = steps, valueRange = range,
        track = { SliderDefaults.Track(it, Modifier.pointerInput(value, inkSliderPointerHandler(range, max.toFloat(), lf, cf, steps, live)).pointerInput(value, drag)) })
}

/**
 * lightOf falls back to the device pair when the scope has no light of its own, and withShownLight
 * then edits the device values (see lightAndProfile), so on such a scope these sliders move the
 * device light.
 */
@Composable
fun Light(c: Config, scope: String, save: (Config) -> Unit) {
    val (cold, warm) = c.lightOf(scope)
    LightSlider("Brightness", cold) { save(c.withShownLight(scope, c = it)) }
    LightSlider("Warmth", warm) { save(c.withShownLight(scope, w = it)) }
}

/** One setting of the form: an Int in [range] shown by [fmt], a Boolean, one of [options], or text. */
class Field(val label: String, val get: (Config) -> Any, val set: (Config, Any) -> Config,
            val range: IntRange? = null, val fmt: (Int) -> String = { "$it" }, val options: List<String>? = null)

/**
 * Typed builders for Field: each wraps a Config setter so FormPage can hand back an untyped value;
 * the casts hold because FormPage only passes back a value of the kind get returned.
 */
private fun num(label: String, range: IntRange, fmt: (Int) -> String, get: (Config) -> Int, set: Config.(Int) -> Config) =
    Field(label, get, { c, v -> c.set(v as Int) }, range, fmt)
private fun on(label: String, get: (Config) -> Boolean, set: Config.(Boolean) -> Config) = Field(label, get, { c, v -> c.set(v as Boolean) })
/**
 * A String row cycles through options when they are given, else FormPage shows it as a text field.
 */
private fun str(label: String, options: List<String>?, get: (Config) -> String, set: Config.(String) -> Config) =
    Field(label, get, { c, v -> c.set(v as String) }, options = options)

/**
 * ms renders milliseconds (1500 as "1.5 s", 1250 as "1.25 s" under a US locale) and px renders
 * pixels as inches (150 as "0.50 in", 0 as "none").
 */
private val ms: (Int) -> String = Units::seconds
private val px: (Int) -> String = Units::inches
private val min: (Int) -> String = { "$it min" }

// The bridge's scalar settings that no other page sets, by topic; ranges from Config's comments.
val FORM = listOf(
    "Refresh" to listOf(
        num("Settle time", 60..600, ms, { it.settleMs }) { copy(settleMs = it) },
        num("Full clean every", -1..50, { if (it == -1) "Manual" else "$it" }, { it.fullEvery }) { copy(fullEvery = it) },
        on("Animations", { it.animate }) { copy(animate = it) },
        on("Live redraw", { it.live }) { copy(live = it) },
    ),
    "Clean" to listOf(
        num("Clean when idle", 0..60, { Units.seconds(it * 1000) }, { it.idleCleanS }) { copy(idleCleanS = it) },
        num("Clean on app switch", 0..2, { "$it" }, { it.cleanOnSwitch }) { copy(cleanOnSwitch = it) },
        num("Clean after keyboard", 0..2, { "$it" }, { it.cleanAfterIme }) { copy(cleanAfterIme = it) },
    ),
    "Text" to listOf(
        on("High contrast", { it.highContrast }) { copy(highContrast = it) },
        num("Ink boost grey", 1..60, { "$it %" }, { it.enhGrayPct }) { copy(enhGrayPct = it) },
    ),
    "Pictures" to listOf(
        on("Pictures follow theme", { it.picturesFollowTheme }) { copy(picturesFollowTheme = it) },
        on("Power-off picture follows theme", { it.offPicturesFollowTheme }) { copy(offPicturesFollowTheme = it) },
    ),
    "Pen" to listOf(
        on("Fast ink", { it.penFast }) { copy(penFast = it) },
        num("Nib width", 1..12, { "$it" }, { it.penNib }) { copy(penNib = it) },
        num("Pen gate", 80..600, ms, { it.penGateMs }) { copy(penGateMs = it) },
        on("Pen worker", { it.penWorker }) { copy(penWorker = it) },
        num("Plot tile", 16..128, { "$it px" }, { it.penTile }) { copy(penTile = it) },
    ),
    "Cover and sleep" to listOf(
        on("Sleep when the cover closes", { it.coverClose }) { copy(coverClose = it) },
        on("Wake when the cover opens", { it.coverOpen }) { copy(coverOpen = it) },
        on("Wake on any opening", { it.coverOpenAny }) { copy(coverOpenAny = it) },
        num("Cover delay", 0..10000, ms, { it.coverDelayMs }) { copy(coverDelayMs = it) },
        on("Skip the lock screen", { it.coverSkipLock }) { copy(coverSkipLock = it) },
        on("Home when the cover opens", { it.coverHome }) { copy(coverHome = it) },
        on("Skip swipe", { it.skipSwipe }) { copy(skipSwipe = it) },
        str("App when the cover opens", null, { it.coverApp }) { copy(coverApp = it) },
        str("App on the power button", null, { it.powerApp }) { copy(powerApp = it) },
        num("Deep sleep after", 0..10080, min, { it.deepSleepMin }) { copy(deepSleepMin = it) },
        num("Power off after", 0..10080, min, { it.offAfterMin }) { copy(offAfterMin = it) },
        on("Fast sleep", { it.sleepFast }) { copy(sleepFast = it) },
    ),
    "Engine" to listOf(
        str("Goal", listOf("off") + ADAPTIVE_GOALS, { it.adaptive }) { copy(adaptive = it) },
        on("Telemetry", { it.engineTelemetry }) { copy(engineTelemetry = it) },
        on("Safe mode", { it.engineSafe }) { copy(engineSafe = it) },
        on("ADB root", { it.adbRoot }) { copy(adbRoot = it) },
    ),
    "Scroll and pages" to listOf(
        num("Scroll distance", 20..100, { "$it %" }, { it.scrollPct }) { copy(scrollPct = it) },
        num("Scroll header", 0..600, px, { it.scrollHeaderPx }) { copy(scrollHeaderPx = it) },
        num("Scroll footer", 0..600, px, { it.scrollFooterPx }) { copy(scrollFooterPx = it) },
        on("Scroll buttons", { it.scrollButtons }) { copy(scrollButtons = it) },
        num("Page hold", 0..800, ms, { it.pageHoldMs }) { copy(pageHoldMs = it) },
        on("Tap zones", { it.tapZones }) { copy(tapZones = it) },
    ),
    "Buttons' timing" to listOf(
        num("Hold", 200..2000, ms, { it.btnHoldMs }) { copy(btnHoldMs = it) },
        num("Repeat delay", 100..2000, ms, { it.btnRepeatDelayMs }) { copy(btnRepeatDelayMs = it) },
        num("Repeat every", 80..1500, ms, { it.btnRepeatMs }) { copy(btnRepeatMs = it) },
        num("Guard time", 0..300, ms, { it.btnGuardMs }) { copy(btnGuardMs = it) },
        on("Reverse buttons", { it.btnReverse }) { copy(btnReverse = it) },
        on("Follow rotation", { it.btnFollowRotation }) { copy(btnFollowRotation = it) },
        on("Volume panel", { it.volumePanel }) { copy(volumePanel = it) },
    ),
)

/**
 * Draws FORM group by group and picks each row by the runtime type get returns: Int gives a
 * NumRow, Boolean a toggle, and String an option cycler or a text field.
 */
@Composable
fun FormPage(c: Config, save: (Config) -> Unit) = FORM.forEach { (group, fields) ->
    Head(group)
    for (f in fields) when (val v = f.get(c)) {
        is Int -> NumRow(f.label, v, f.range!!, f.fmt) { save(f.set(c, it)) }
        is Boolean -> Item(f.label, onOff(v)) { save(f.set(c, !v)) }
        else -> f.options?.let { o -> Item(f.label, "$v") { save(f.set(c, o[(o.indexOf(v) + 1) % o.size])) } }
            ?: OutlinedTextField("$v", { save(f.set(c, it)) }, Modifier.padding(16.dp, 4.dp), label = { Text(f.label) }, singleLine = true)
    }
}

@Composable
fun AppsPage(activity: MainActivity, c: Config, open: (String) -> Unit) {
    // Empty until the launchable apps have loaded on the IO dispatcher; the effect is keyed on
    // Unit, so the list loads once each time the page is composed.
    var apps by remember { mutableStateOf(emptyList<InstalledApp>()) }
    LaunchedEffect(Unit) { apps = withContext(Dispatchers.IO) { loadLaunchableApps(activity) } }
    // Apps with settings of their own are tagged in the list.
    val own = c.ownScopes()
    apps.forEach { a -> Item(a.label, if (a.pkg in own) "Own settings" else "") { open(a.pkg) } }
}

@Composable
fun AppPage(c: Config, pkg: String, save: (Config) -> Unit) {
    val ctx = LocalContext.current
    Head("Refresh style")
    // The list starts with AS_DEVICE, which current returns for an app that follows the device.
    val now = RefreshStyle.current(c, pkg)
    (listOf(RefreshStyle.AS_DEVICE to "As device") + RefreshStyle.app.map { it.key to it.title }).forEach { (k, t) ->
        Item(t, mark = k == now) { save(RefreshStyle.apply(c, pkg, k)) }
    }
    Head("Preset")
    // After applyStyle this names the applied preset, as the tests show; with nothing set it is a
    // profile named "Custom", which the row below then marks.
    val p = c.profileOf(pkg).name
    // applyStyle writes the preset for this app; for Night the tests show the engine goal set to
    // "quality" and the dark value kept.
    Profile.presets.forEach { Item(it.name, mark = it.name == p) { save(c.applyStyle(pkg, it)) } }
    if (Profile.presets.none { it.name == p }) Item("Custom", mark = true)
    InkBoost(c, pkg, save)
    Head("Scrolling")
    // The 20..100 range spans 80, above NumRow's limit of 12, so this slider moves freely and
    // rounds on release.
    NumRow("Scroll distance", c.scope(pkg).scrollPct, 20..100, { "$it %" }) { save(c.withScopeScroll(pkg, it)) }
    Item("Settle on drag", onOff(pkg in c.dragSettleApps)) {
        save(c.copy(dragSettleApps = if (pkg in c.dragSettleApps) c.dragSettleApps - pkg else c.dragSettleApps + pkg))
    }
    Head("Light")
    // Turning own light on seeds it from the light now shown (lightSavedFor copies that scope's
    // pair, or the device pair for "*"); turning it off drops the entry and the app falls back to
    // the device light.
    Item("Own light", onOff(pkg in c.lightApps)) {
        save(if (pkg in c.lightApps) c.copy(lightApps = c.lightApps - pkg) else c.lightSavedFor(pkg, shownLightScope(ctx)))
    }
    if (pkg in c.lightApps) Light(c, pkg, save)
    Buttons(c, pkg, save)
    // resetScope drops this app's mode, ink rules (activity ones too), scroll, buttons, light,
    // drag settle, engine goal and preset, and leaves other apps and the device rules as they are
    // (see scopeEditsLookupAndReset).
    Item("Reset this app") { save(c.resetScope(pkg)) }
}

/** Button set, each slot's action and the live button log of [pkg] ("*": the device). */
@Composable
fun Buttons(c: Config, pkg: String, save: (Config) -> Unit) {
    val ctx = LocalContext.current
    // Null when the slots match none of ButtonSets.all, shown as "Custom"; an app without rules of
    // its own reports the device's set.
    val set = ButtonSets.current(c, pkg)
    Head("Button set")
    ButtonSets.all.forEach { s -> Item(s.title, mark = s == set) { save(ButtonSets.apply(c, pkg, s)) } }
    if (set == null) Item("Custom", mark = true)
    Head("Actions")
    // Slot whose action list is open, "" for none; one list is open at a time, and tapping its
    // slot again closes it.
    var open by remember { mutableStateOf("") }
    BtnActions.slots.forEach { (slot, name) ->
        val now = c.btnAction(pkg, slot)
        Item(name, BtnActions.label(now)) { open = if (open == slot) "" else slot }
        // Hold slots, whose keys end in "h" such as "uh" and "lh", also offer the hold-only
        // actions; choosing one saves and closes the list.
        if (open == slot) (BtnActions.all + if (slot.endsWith("h")) BtnActions.holdOnly else emptyList()).forEach { (k, t) ->
            Item(t, mark = k == now, sub = BtnActions.note(k)) { save(c.withScopeBtn(pkg, slot, k)); open = "" }
        }
    }
    Head("Button log")
    val log = remember { mutableStateOf(emptyList<String>()) }
    // Polls the btnlog file in the shared folder into log, parsing with BtnLogParser; the
    // coroutine starts once and is cancelled when the page leaves composition.
    LaunchedEffect(Unit) { pollButtonsLog(ChangedFile(Store.file(ctx, "btnlog"), emptyList(), BtnLogParser), log) }
    // friendlyBtnLine rewords raw lines, e.g. " upper tap -> next_page" becomes "Upper tap: Next
    // page".
    log.value.forEach { Item(friendlyBtnLine(it)) }
}

@Composable
fun BackupPage(activity: MainActivity, c: Config, save: (Config) -> Unit, reload: () -> Unit) {
    var msg by remember { mutableStateOf("") }
    // The export text is built and stored on the activity before the document picker opens with
    // the suggested file name.
    Item("Export") { activity.pendingExport = ConfigStore.exportText(activity); activity.exportLauncher.launch("epd.conf.txt") }
    Item("Import") {
        // Set before the picker launches; a file must start with EXPORT_HEADER, and the first
        // line, the header, is dropped before Config.parse.
        activity.onImportText = { t ->
            msg = if (!t.startsWith(ConfigStore.EXPORT_HEADER)) "Not an export of these settings"
            else { save(Config.parse(t.substringAfter('\n'))); "Imported" }
        }
        activity.importLauncher.launch(arrayOf("text/*"))
    }
    if (msg.isNotEmpty()) Item(msg)
    Head("History")
    // Keyed on c, so the history is read again after every save or reload.
    remember(c) { ConfigStore.history(activity) }.forEach { f ->
        Item(DateFormat.getDateTimeInstance().format(Date(f.lastModified())), "Roll back") {
            // reload reads the stored Config back into the screen's state whether or not the
            // rollback worked.
            msg = if (ConfigStore.rollback(activity, f)) "Rolled back" else "Could not roll back"; reload()
        }
    }
}

@Composable
fun PicturesPage() {
    val ctx = LocalContext.current
    var msg by remember { mutableStateOf("") }
    // The wallpaper turn flag is not in Config: it is read once into local state and written back
    // through BooxWallpaper.setTurns on each toggle.
    var turns by remember { mutableStateOf(BooxWallpaper.turns(ctx)) }
    // GetContent gives null when the picker is cancelled, which leaves the message unchanged.
    val wall = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) msg = if (UserPictures.setWallpaper(ctx, u)) "Wallpaper set".also { BooxWallpaper.reload() } else "The picture could not be read"
    }
    val off = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) msg = if (UserPictures.setPoweredOff(ctx, u)) "Power-off picture set" else "The picture could not be read"
    }
    if (msg.isNotEmpty()) Item(msg)
    Head("Wallpaper")
    // The Yours/Bundled label checks the user file during composition; setting msg after a pick or
    // clear recomposes the page and so refreshes it.
    Item("Pick a wallpaper", if (UserPictures.wallpaperFile(ctx).exists()) "Yours" else "Bundled") { wall.launch("image/*") }
    Item("Clear the wallpaper") { UserPictures.clearWallpaper(ctx); BooxWallpaper.reload(); msg = "Wallpaper cleared" }
    Item("Wallpaper turn", onOff(turns)) { turns = !turns; BooxWallpaper.setTurns(ctx, turns) }
    Head("Power-off picture")
    Item("Pick a power-off picture", if (UserPictures.poweredOffFile(ctx).exists()) "Yours" else "Bundled") { off.launch("image/*") }
    Item("Clear the power-off picture") { UserPictures.clearPoweredOff(ctx); msg = "Power-off picture cleared" }
}
