/*
 * Hosts the settings app as one composable: it loads the Config from ConfigStore, reloads it
 * whenever the activity resumes, and gives the pages a save callback that updates the state and
 * writes the store in one step. A single page key picks what is shown: "" is the first page, the
 * keys in PAGES name the pages, and "app:<package>" an app's page; launcher intents may set the
 * starting key. The rest of the file holds the row widgets the pages build on: headings, tappable
 * items, and two slider rows, one committing on release and one debounced while it moves.
 */
package com.dorlarex.epdsettings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

// The pages the first page leads to, by key.
private val PAGES = listOf("style" to "Refresh style", "ink" to "Ink boost", "light" to "Light",
    "form" to "Bridge settings", "apps" to "Apps", "buttons" to "Buttons", "backup" to "Backup", "pictures" to "Pictures")

/** The settings app: a first page leading to the pages; every change is saved at once. */
@Composable
fun SettingsScreen(activity: MainActivity, intent: Intent) {
    // Loaded once for this composition; after that, changes reach it through save, the resume
    // observer and BackupPage's reload.
    var c by remember { mutableStateOf(ConfigStore.load(activity)) }
    val save: (Config) -> Unit = { c = it; ConfigStore.save(activity, it) }
    DisposableEffect(activity) {
        // Re-reading on every resume picks up what changed in the store while the activity was
        // paused.
        val o = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) c = ConfigStore.load(activity) }
        activity.lifecycle.addObserver(o)
        // Returned as the effect's result; its dispose runs when the activity changes or the
        // screen leaves composition.
        SettingsLifecycleDisposable(activity, o)
    }
    // The launcher shortcuts name a page: the Buttons page, or the page of the app in front.
    var page by remember {
        // Read once when the screen first composes: "foreground" opens the page of the app in
        // front, and when frontApp gives "*" or any other extra is given, the first page opens.
        mutableStateOf(when (intent.getStringExtra("page")) {
            "buttons" -> "buttons"
            "foreground" -> frontApp(activity).takeIf { it != "*" }?.let { "app:$it" } ?: ""
            else -> ""
        })
    }
    var notice by remember { mutableStateOf(UpdateNotice.last(activity)) }
    LaunchedEffect(Unit) { notice = withContext(Dispatchers.IO) { UpdateNotice.ask(activity) } }
    // Back is taken only off the first page and always returns to it, also from an app page
    // reached through Apps.
    BackHandler(page != "") { page = "" }
    // Keying on page resets everything remembered inside, the scroll position and each page's open
    // lists and messages, whenever the page changes.
    key(page) {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding()
            .verticalScroll(rememberScrollState())) {
            // A key without the "app:" prefix comes back unchanged; only the title fallback and
            // AppPage use this.
            val pkg = page.substringAfter("app:")
            // The page's name from PAGES, the app name on the first page, or else the app's label,
            // which falls back to its package.
            Text(PAGES.firstOrNull { it.first == page }?.second ?: if (page == "") stringResource(R.string.app_name) else appLabel(activity, pkg),
                Modifier.padding(16.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            when (page) {
                "" -> {
                    if (notice.isNotEmpty()) Item(notice, "Open") { UpdateNotice.open(activity) }
                    // Rows carry a summary where one exists: the device refresh style title, the
                    // device ink boost title, or the device button set, with "Custom" when none
                    // matches.
                    PAGES.forEach { (k, t) ->
                        Item(t, when (k) {
                            "style" -> RefreshStyle.title(c, "*")
                            "ink" -> ENH.first { it.first == c.enhDefault }.second
                            "buttons" -> ButtonSets.current(c, "*")?.title ?: "Custom"
                            else -> ""
                        }) { page = k }
                    }
                    // Time zone opens an activity of its own instead of a page.
                    Item("Time zone") { activity.startActivity(Intent(activity, TimeZoneActivity::class.java)) }
                }
                "style" -> StylePage(c, save)
                "ink" -> InkBoost(c, "*", save)
                "light" -> Light(c, shownLightScope(activity), save)
                "form" -> FormPage(c, save)
                "apps" -> AppsPage(activity, c) { page = "app:$it" }
                "buttons" -> Buttons(c, "*", save)
                "backup" -> BackupPage(activity, c, save) { c = ConfigStore.load(activity) }
                "pictures" -> PicturesPage()
                else -> AppPage(c, pkg, save)
            }
        }
    }
}

/** The app's label; a package that cannot be looked up is shown by its package name. */
fun appLabel(ctx: Context, pkg: String): String = try {
    // Any lookup failure, such as a package that is not installed, leaves the package name as the
    // label.
    ctx.packageManager.let { it.getApplicationLabel(it.getApplicationInfo(pkg, 0)).toString() }
} catch (e: Exception) { pkg }

fun onOff(b: Boolean) = if (b) "On" else "Off"

@Composable
fun Head(text: String) = Text(text, Modifier.padding(16.dp, 14.dp, 16.dp, 2.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)

/** A line: [label], a [value] at its end, a mark when it is one of a list ([mark] not null), a [sub] line
 *  under it; tappable when [onClick] is given. */
@Composable
fun Item(label: String, value: String = "", mark: Boolean? = null, sub: String = "", onClick: (() -> Unit)? = null) {
    // Clickable with no interaction source and no indication, so a tap draws no ripple or
    // highlight; rows without onClick are not clickable at all.
    Column(Modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clickable(null, null, onClick = onClick))
        .padding(16.dp, 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A filled or hollow dot marks list choices, and the chosen label is bold; plain rows
            // pass mark null and show neither.
            if (mark != null) Text(if (mark) "●  " else "○  ")
            Text(label, Modifier.weight(1f), fontWeight = if (mark == true) FontWeight.Bold else null)
            if (value.isNotEmpty()) Text(value, fontWeight = FontWeight.Bold)
        }
        if (sub.isNotEmpty()) Text(sub, fontSize = 13.sp)
    }
}

/** A slider for an Int in [range], shown by [fmt]; [onChange] gets the value where it is let go. */
@Composable
fun NumRow(label: String, value: Int, range: IntRange, fmt: (Int) -> String, onChange: (Int) -> Unit) {
    // Keyed on value, so a saved change moves the thumb; the float is committed, rounded, only
    // when the finger lifts.
    var v by remember(value) { mutableFloatStateOf(value.toFloat()) }
    val span = range.last - range.first
    Item(label, fmt(v.roundToInt()))
    // Spans up to 12 get a stop per integer, e.g. 0..2 gives 1 step for 0, 1, 2 and 1..12 gives
    // 10; wider spans such as 60..600 move freely and round on release.
    Slider(v, { v = it }, Modifier.padding(horizontal = 16.dp).semantics { contentDescription = label },
        valueRange = range.first.toFloat()..range.last.toFloat(), steps = if (span <= 12) span - 1 else 0,
        onValueChangeFinished = { onChange(v.roundToInt()) })
}

/** Brightness or warmth, 0..32, committed through debounceLightSlider while it moves. */
@Composable
fun LightSlider(label: String, value: Int, onChange: (Int) -> Unit) {
    var v by remember(value) { mutableFloatStateOf(value.toFloat()) }
    val commit by rememberUpdatedState(onChange)
    // Each move changes v, which restarts this effect and cancels the one before, so
    // debounceLightSlider is left with the latest position; nothing is sent while v rounds to the
    // saved value.
    LaunchedEffect(v) { if (v.roundToInt() != value) debounceLightSlider({ commit(it) }, v) }
    Item(label, "${v.roundToInt()}")
    // 31 steps give 33 stops, one per integer from 0 to 32.
    Slider(v, { v = it }, Modifier.padding(horizontal = 16.dp).semantics { contentDescription = label },
        valueRange = 0f..32f, steps = 31)
}
