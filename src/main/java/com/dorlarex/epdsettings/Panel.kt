/*
 * Builds a dialog pinned to the top of the screen whose one ScrollView is refilled with whichever
 * view is current: the panel, the edit canvas or the chooser. Panel.build makes the dialog and a
 * Sheet and draws the panel; taps, steps and edits save through ConfigStore or PanelLayout, and
 * most then redraw from fresh reads, so between draws the Sheet keeps only keys and the items
 * cache. Toggles try the Android call first and, when it is refused or not possible, emit a line
 * such as "WIFI on" through EinkEventService.emit. Rows and tiles read their state once, when
 * drawn.
 */
package com.dorlarex.epdsettings

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.UiModeManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import android.service.quicksettings.TileService
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView
import com.dorlarex.epdsettings.PanelItem.*
import java.util.Date

/**
 * The quick panel that ModeTile opens: the entries of [PanelLayout] as full-width rows and tiles,
 * and an edit mode on [PanelEditView]. What Android lets the app change, it changes; the rest goes
 * to the bridge as an event line.
 */
object Panel {
    /**
     * Returns the dialog without showing it; onOpenApp is what the EINK tile runs, and the Sheet
     * keeps the dialog so taps can dismiss it.
     */
    fun build(ctx: Context, onOpenApp: () -> Unit): Dialog {
        val d = Dialog(ctx)
        // Must come before setContentView; Android refuses to change window features once content
        // is set.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val sheet = Sheet(ctx, d, onOpenApp)
        d.setContentView(sheet.scroll)
        // Paper-coloured window, full width and only as tall as its content, pinned to the top.
        d.window?.apply {
            setBackgroundDrawable(ColorDrawable(Ink.bg(ctx)))
            setGravity(Gravity.TOP)
            setLayout(MATCH_PARENT, WRAP_CONTENT)
        }
        // Drawing after setContentView works because panel() only swaps the children of
        // sheet.scroll, which is already the content.
        sheet.panel()
        return d
    }
}

/**
 * Holds all view state for one dialog; ctx may be an activity or a TileService, which open() tells
 * apart.
 */
private class Sheet(val ctx: Context, val d: Dialog, val onOpenApp: () -> Unit) {
    val scroll = ScrollView(ctx)
    /**
     * The panel order as keys; replaced by change() and Reset and read by panel(), edit() and
     * chooser(), so all three draw the same list.
     */
    var keys = PanelLayout.load(ctx)
    val ink = Ink.fg(ctx)
    val paper = Ink.bg(ctx)
    val pm = ctx.packageManager
    /** Titles and icons by key; reading a shortcut's means parsing its app's xml. */
    val items = mutableMapOf<String, PanelEditView.Item?>()

    /**
     * The !! throws where the device offers no such system service.
     */
    inline fun <reified T : Any> sys(): T = ctx.getSystemService(T::class.java)!!

    fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    // ---- the panel ----

    fun panel() {
        val col = column()
        // Keys whose app, shortcut or tile no longer resolves are not drawn but stay in keys, so
        // the edit canvas still receives them and they are saved again.
        val shown = keys.filter { describe(it) != null }
        // A block whose first key is a row becomes one full-width row; any other block is a line
        // of tiles, each 0 wide with weight 1, padded with Spaces of the same weight so that, for
        // example, two tiles still take only two of COLUMNS shares.
        for (b in PanelLayout.blocks(shown)) {
            // Any key that isRow accepts must be a built-in, or the !! throws.
            if (PanelLayout.isRow(b[0])) { col.addView(row(PanelItem.of(b[0])!!), lp(MATCH_PARENT)); continue }
            col.addView(LinearLayout(ctx).apply {
                b.forEach { addView(tile(it), LinearLayout.LayoutParams(0, dp(78), 1f).apply { setMargins(dp(4), 0, dp(4), 0) }) }
                repeat(PanelLayout.COLUMNS - b.size) { addView(Space(ctx), LinearLayout.LayoutParams(0, 0, 1f)) }
            }, lp(MATCH_PARENT))
        }
        // The edit button sits at the end of its own line, after all blocks.
        col.addView(icon(R.drawable.ic_qp_edit, "Edit") { edit() }, LinearLayout.LayoutParams(dp(40), dp(40)).apply { gravity = Gravity.END })
        show(col)
    }

    /** A built-in's title and icon, or an app, shortcut or app tile's; null when it is gone. */
    fun describe(key: String): PanelEditView.Item? = items.getOrPut(key) {
        // Built-ins come from resources and are always tinted; return@getOrPut hands the item to
        // getOrPut to be stored.
        PanelItem.of(key)?.let { return@getOrPut PanelEditView.Item(it.title, ctx.getDrawable(iconOf(it)), true) }
        val pkg = PanelLayout.appOf(key)
        // Package manager lookups throw for an uninstalled app or a missing tile service, and the
        // !! throw when a key yields no package or id; both give null. getOrPut treats a stored
        // null as absent, so a gone key is looked up again on each describe call.
        try {
            when {
                // Another app's tile shows its service's label and icon, tinted like the
                // built-ins.
                key.startsWith(PanelLayout.APP_TILE) -> pm.getServiceInfo(PanelLayout.componentOf(key)!!, 0)
                    .let { PanelEditView.Item(it.loadLabel(pm).toString(), it.loadIcon(pm), true) }
                key.startsWith(PanelLayout.SHORTCUT) ->
                    AppShortcuts.find(ctx, pkg!!, PanelLayout.shortcutIdOf(key)!!)?.let(::shortcutItem)
                else -> pm.getApplicationInfo(pkg!!, 0)
                    .let { PanelEditView.Item(it.loadLabel(pm).toString(), it.loadIcon(pm), false) }
            }
        } catch (e: Exception) { null }
    }

    /**
     * A shortcut with a glyph gets a tinted item from it; one without falls back to its full icon,
     * left in its own colours.
     */
    fun shortcutItem(o: AppShortcuts.Option) =
        o.glyph(ctx)?.let { PanelEditView.Item(o.label, it, true) } ?: PanelEditView.Item(o.label, o.icon(ctx), false)

    /**
     * No else branch: a new PanelItem needs an icon here before this compiles.
     */
    fun iconOf(p: PanelItem) = when (p) {
        STATUS -> R.drawable.ic_st_dot; BRIGHTNESS -> R.drawable.ic_tile_bright; WARMTH -> R.drawable.ic_qp_warm
        REFRESH -> R.drawable.ic_qp_refresh; ROTATE -> R.drawable.ic_qp_rotate; WIFI -> R.drawable.ic_qp_wifi
        BLUETOOTH -> R.drawable.ic_qp_bt; AIRPLANE -> R.drawable.ic_qp_plane; CLEAN -> R.drawable.ic_tile_clean
        EINK -> R.drawable.ic_tile_eink; SLEEP -> R.drawable.ic_tile_sleep; POWER -> R.drawable.ic_tile_power
        SETTINGS -> R.drawable.ic_qp_settings; NIGHT -> R.drawable.ic_qp_invert; INK -> R.drawable.ic_drop
        ADJUST -> R.drawable.ic_qp_sliders; ALERTS -> R.drawable.ic_qp_bell; DARK -> R.drawable.ic_qp_dark
        DND -> R.drawable.ic_st_dnd; SAVER -> R.drawable.ic_qp_saver; LOCATION -> R.drawable.ic_st_location
    }

    /** A tile: icon over title, filled in ink while what it stands for is on. */
    fun tile(key: String): View {
        // panel() only tiles keys that describe resolved, and that non-null item is cached, so the
        // !! holds there.
        val item = describe(key)!!
        // Apps, shortcuts and built-ins whose isOn is null draw as off.
        val on = PanelItem.of(key)?.let(::isOn) == true
        // An on tile is filled with ink, so its text and icon turn paper.
        val fg = if (on) paper else ink
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = box(on)
            addView(ImageView(ctx).apply {
                setImageDrawable(item.icon)
                // Only tinted items are recoloured; app icons keep their colours.
                if (item.tint) imageTintList = ColorStateList.valueOf(fg)
            }, LinearLayout.LayoutParams(dp(28), dp(28)))
            addView(text(item.title, 12f, fg).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER; setPadding(dp(4), dp(6), dp(4), 0)
            })
            // tap() redraws the panel while the dialog stays open.
            setOnClickListener { tap(key) }
        }
    }

    /**
     * Only STATUS, BRIGHTNESS, WARMTH and REFRESH are named; every other row item falls to
     * rotate().
     */
    fun row(p: PanelItem): View = when (p) {
        STATUS -> status()
        BRIGHTNESS, WARMTH -> light(p)
        REFRESH -> refresh()
        else -> rotate()
    }

    /** Time, battery, what is on, the e-ink mode; below it the updater's last notice. */
    fun status(): View {
        val col = column().apply { background = box(false); setPadding(dp(16), dp(10), dp(16), dp(10)) }
        val line = line()
        line.addView(text(DateFormat.getTimeFormat(ctx).format(Date()), 20f).apply { typeface = Typeface.DEFAULT_BOLD })
        // Read once per draw; the time and battery shown do not tick while the panel stays open.
        val battery = sys<BatteryManager>().getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Integer.MIN_VALUE where the device does not tell.
        if (battery >= 0) line.addView(text("  $battery%", 15f))
        line.addView(Space(ctx), LinearLayout.LayoutParams(dp(8), 0))
        // Status icons in order: alarm when one is set, do-not-disturb, location, sound off when
        // the ringer is not normal, then the mode icon always; isOn returns Boolean?, hence the ==
        // comparisons.
        listOfNotNull(
            R.drawable.ic_st_alarm.takeIf { sys<AlarmManager>().nextAlarmClock != null },
            R.drawable.ic_st_dnd.takeIf { isOn(DND) == true },
            R.drawable.ic_st_location.takeIf { isOn(LOCATION) == true },
            R.drawable.ic_st_sound_off.takeIf { isOn(ALERTS) == false },
            R.drawable.ic_st_mode,
        ).forEach { line.addView(icon(it, null)) }
        line.addView(text(ConfigStore.load(ctx).mode.title, 15f))
        col.addView(line)
        // The notice line appears only for a non-empty notice; tapping it closes the panel before
        // UpdateNotice.open.
        UpdateNotice.last(ctx).takeIf { it.isNotEmpty() }?.let { n ->
            col.addView(line().apply {
                addView(icon(R.drawable.ic_qp_update, null))
                addView(text(n, 15f))
                setOnClickListener { d.dismiss(); UpdateNotice.open(ctx) }
            })
        }
        return col
    }

    /** Brightness or warmth of the scope whose light is shown: a step either way, or a slide. */
    fun light(p: PanelItem): View {
        // scope and v are fixed when the row is drawn; the arrows step from that v, and set()
        // redraws, so the next tap steps from the saved value.
        val scope = shownLightScope(ctx)
        val warm = p == WARMTH
        // lightOf gives brightness first and warmth second.
        val v = ConfigStore.load(ctx).lightOf(scope).let { if (warm) it.second else it.first }
        // Clamps to 0..32 and reloads the config before saving so other edits are kept; e.g. v =
        // 31 and the right arrow gives 33, saved as 32.
        fun set(n: Int) {
            val c = ConfigStore.load(ctx)
            // Brightness goes in as the second positional argument, warmth by the named w.
            ConfigStore.save(ctx, if (warm) c.withShownLight(scope, w = n.coerceIn(0, 32)) else c.withShownLight(scope, n.coerceIn(0, 32)))
            panel()
        }
        return titled(p, p.title).apply {
            addView(icon(R.drawable.ic_qp_arrow_left, "${p.title} down") { set(v - 2) })
            addView(SeekBar(ctx).apply {
                max = 32; progress = v
                thumbTintList = ColorStateList.valueOf(ink); progressTintList = thumbTintList
                // Only the release saves and redraws; dragging changes nothing until then.
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(s: SeekBar, n: Int, user: Boolean) {}
                    override fun onStartTrackingTouch(s: SeekBar) {}
                    override fun onStopTrackingTouch(s: SeekBar) = set(s.progress)
                })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(icon(R.drawable.ic_qp_arrow_right, "${p.title} up") { set(v + 2) })
            addView(text("$v", 15f).apply { minWidth = dp(28); gravity = Gravity.END })
        }
    }

    /** The refresh style of the app in front, or of the device; the ends hold. */
    fun refresh(): View {
        // "*" means no app in front, so the device's style is shown and stepped.
        val pkg = frontApp(ctx)
        val c = ConfigStore.load(ctx)
        // step() reloads the config instead of using c, so a change saved since this row was drawn
        // is not overwritten.
        fun step(by: Int) { ConfigStore.save(ctx, RefreshStyle.step(ConfigStore.load(ctx), pkg, by)); panel() }
        val who = if (pkg == "*") "Device" else appLabel(ctx, pkg)
        return titled(REFRESH, "Refresh · $who").apply {
            addView(icon(R.drawable.ic_qp_arrow_left, "Refresh down") { step(-1) })
            addView(text(RefreshStyle.title(c, pkg), 15f).apply { typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; minWidth = dp(96) })
            addView(icon(R.drawable.ic_qp_arrow_right, "Refresh up") { step(1) })
        }
    }

    /** Auto or one of the four turns; writing them needs rights the app lacks, so the bridge turns. */
    fun rotate(): View {
        val cr = ctx.contentResolver
        // Both are only read here; the buttons emit ROTATE lines.
        val auto = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
        val turn = Settings.System.getInt(cr, Settings.System.USER_ROTATION, 0)
        return titled(ROTATE, ROTATE.title).apply {
            listOf(R.drawable.rot_auto, R.drawable.rot_up, R.drawable.rot_right, R.drawable.rot_down, R.drawable.rot_left)
                .forEachIndexed { i, res ->
                    val arg = if (i == 0) "auto" else "${(i - 1) * 90}"
                    // USER_ROTATION holds 0 to 3, so with auto off the lit button is index turn +
                    // 1; e.g. turn = 2 lights the 180 button.
                    val on = if (i == 0) auto else !auto && turn == i - 1
                    // No redraw follows, so the lit button changes only the next time the row is
                    // drawn.
                    addView(icon(res, "Rotate $arg", on) { EinkEventService.emit(ctx, "ROTATE $arg") })
                }
        }
    }

    // ---- what a tap does ----

    /** The state a toggle stands for, read from Android (or epd.conf); null for the rest. */
    fun isOn(p: PanelItem): Boolean? = when (p) {
        WIFI -> sys<WifiManager>().isWifiEnabled
        BLUETOOTH -> sys<BluetoothManager>().adapter?.isEnabled == true
        AIRPLANE -> Settings.Global.getInt(ctx.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        // NIGHT and INK are read from the config scope of the app in front.
        NIGHT -> ConfigStore.load(ctx).scope(frontApp(ctx)).invert
        INK -> ConfigStore.load(ctx).scope(frontApp(ctx)).enh != "off"
        ALERTS -> sys<AudioManager>().ringerMode == AudioManager.RINGER_MODE_NORMAL
        DARK -> sys<UiModeManager>().nightMode == UiModeManager.MODE_NIGHT_YES
        // Above ALL covers priority, none and alarms only; the unknown filter is 0, below ALL, so
        // it reads as off.
        DND -> sys<NotificationManager>().currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
        SAVER -> sys<PowerManager>().isPowerSaveMode
        LOCATION -> sys<LocationManager>().isLocationEnabled
        else -> null
    }

    fun tap(key: String) {
        val p = PanelItem.of(key)
        when (p) {
            // Keys that are not built-ins go to app(); the return skips the redraw at the end.
            null -> return app(key)
            // The panel closes before Store.touchRefresh runs.
            CLEAN -> { d.dismiss(); Store.touchRefresh(ctx) }
            EINK -> onOpenApp()
            SLEEP -> { d.dismiss(); EinkEventService.emit(ctx, "SLEEP_REQUEST") }
            POWER -> {
                d.dismiss()
                // The power dialog comes from the accessibility service when it is connected and
                // accepts; otherwise the bridge gets POWER_MENU.
                if (EinkEventService.instance?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG) != true)
                    EinkEventService.emit(ctx, "POWER_MENU")
            }
            SETTINGS -> open(Intent(Settings.ACTION_SETTINGS))
            ADJUST -> open(Intent(ctx, QuickAdjustActivity::class.java))
            // Flips invert for the front app's scope only and saves it.
            NIGHT -> frontApp(ctx).let { pkg -> ConfigStore.load(ctx).let { ConfigStore.save(ctx, it.withScopeEnh(pkg, invert = !it.scope(pkg).invert)) } }
            // Calls CmdReceiver in process with an intent built here, instead of sending a
            // broadcast.
            INK -> CmdReceiver().onReceive(ctx, Intent(CmdReceiver.ACTION).putExtra("cmd", "ink_cycle").putExtra("pkg", frontApp(ctx)))
            else -> toggle(p, isOn(p) == true)
        }
        // Branches that dismissed the dialog skip this, so nothing is rebuilt for a closed dialog;
        // the others redraw to show the new state.
        if (d.isShowing) panel()
    }

    /** Makes the change where Android lets the app; else asks the bridge, e.g. "WIFI on". */
    @Suppress("DEPRECATION")
    fun toggle(p: PanelItem, on: Boolean) {
        // on is the state now; each branch asks for the opposite.
        val nm = sys<NotificationManager>()
        val done = try {
            when (p) {
                // A false result, as when Android refuses the change, hands the switch to the
                // bridge.
                WIFI -> sys<WifiManager>().setWifiEnabled(!on)
                // No adapter, or a refused enable or disable, counts as not done.
                BLUETOOTH -> sys<BluetoothManager>().adapter?.let { if (on) it.disable() else it.enable() } == true
                // Without notification policy access nothing is set and done is false, so the
                // bridge is asked instead.
                DND -> nm.isNotificationPolicyAccessGranted.also {
                    if (it) nm.setInterruptionFilter(if (on) NotificationManager.INTERRUPTION_FILTER_ALL else NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                }
                // Counted as done unless setting the ringer throws a SecurityException.
                ALERTS -> {
                    sys<AudioManager>().ringerMode =
                        if (on) AudioManager.RINGER_MODE_SILENT else AudioManager.RINGER_MODE_NORMAL
                    true
                }
                else -> false
            }
        } catch (e: SecurityException) { false }
        // Names the item and the wanted state: with Wi-Fi on and the call refused, the line is
        // WIFI off.
        if (!done) EinkEventService.emit(ctx, "${p.name} ${if (on) "off" else "on"}")
    }

    /** `app:` starts the app, `sc:` launches the shortcut, `tile:` opens the tile's own screen. */
    fun app(key: String) {
        val pkg = PanelLayout.appOf(key)
        when {
            // A tile prefers its app's tile preferences screen for that component; without one it
            // opens the app's launcher entry, and with neither nothing happens.
            key.startsWith(PanelLayout.APP_TILE) -> {
                val c = PanelLayout.componentOf(key)!!
                val prefs = Intent(TileService.ACTION_QS_TILE_PREFERENCES).setPackage(c.packageName)
                    .putExtra(Intent.EXTRA_COMPONENT_NAME, c)
                (if (pm.resolveActivity(prefs, 0) != null) prefs else pm.getLaunchIntentForPackage(c.packageName))?.let(::open)
            }
            // Shortcuts launch through AppShortcuts after a dismiss, not through open().
            key.startsWith(PanelLayout.SHORTCUT) ->
                AppShortcuts.find(ctx, pkg!!, PanelLayout.shortcutIdOf(key)!!)?.let { d.dismiss(); AppShortcuts.launch(ctx, it) }
            else -> pm.getLaunchIntentForPackage(pkg!!)?.let(::open)
        }
    }

    /** Leaves the panel for a screen, collapsing the shade when opened from the tile. */
    fun open(i: Intent) {
        // Each screen opened from here closes the panel first.
        d.dismiss()
        // From a TileService the intent goes to TileIntents.collapseTo; any other context starts a
        // copy with FLAG_ACTIVITY_NEW_TASK, which starting from a non-activity context needs.
        if (ctx is TileService) TileIntents.collapseTo(ctx, i, R.drawable.ic_tile_eink)
        else ctx.startActivity(Intent(i).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // ---- editing ----

    fun edit() {
        val col = column()
        // Reset reloads keys before redrawing so the canvas shows the reset order; Done goes back
        // to the panel.
        col.addView(bar("Edit the panel", "Reset" to { PanelLayout.reset(ctx); keys = PanelLayout.load(ctx); edit() },
            "Done" to ::panel))
        // The canvas resolves titles and icons through describe, sharing its cache.
        col.addView(PanelEditView(ctx, ::describe).apply {
            ink = this@Sheet.ink; paper = this@Sheet.paper; keys = this@Sheet.keys
            listener = object : PanelEditView.Listener {
                // Each edit goes through change(), which saves at once and redraws the canvas.
                override fun onRemove(key: String) = change(this@Sheet.keys - key)
                override fun onAdd() = chooser()
                override fun onMove(key: String, index: Int) = change(PanelLayout.moveTo(this@Sheet.keys, key, index))
                override fun onDrag(active: Boolean) {}
            }
        }, lp(MATCH_PARENT))
        show(col)
    }

    /**
     * Saved on every change; there is no cancel, and Done only redraws the panel.
     */
    fun change(k: List<String>) { keys = k; PanelLayout.save(ctx, k); edit() }

    /** What is not on the panel: built-ins, apps, their shortcuts, other apps' tiles. */
    fun chooser() {
        val col = column()
        col.addView(bar("Add to the panel", "Back" to ::edit))
        val apps = launchableApps(ctx)
        // Offers are hidden built-ins, launcher apps, their shortcuts and other apps' tiles;
        // shortcut items are stored in items here, so describe finds them without looking the
        // shortcut up again.
        val offers = PanelLayout.hidden(keys).map { it.key } + apps.map { PanelLayout.app(it.pkg) } +
            apps.flatMap { a -> AppShortcuts.of(ctx, a.pkg).map { o -> PanelLayout.shortcut(a.pkg, o.id).also { items[it] = shortcutItem(o) } } } +
            pm.queryIntentServices(Intent(TileService.ACTION_QS_TILE), 0).map { it.serviceInfo }
                .filter { it.packageName != ctx.packageName }.map { PanelLayout.appTile(ComponentName(it.packageName, it.name)) }
        // Keys already on the panel or not known to PanelLayout are skipped, as are offers that
        // describe cannot resolve.
        for (k in offers.filter { it !in keys && PanelLayout.known(it) }) {
            val item = describe(k) ?: continue
            col.addView(line().apply {
                background = box(false); setPadding(dp(16), dp(10), dp(16), dp(10))
                addView(ImageView(ctx).apply {
                    setImageDrawable(item.icon); if (item.tint) imageTintList = ColorStateList.valueOf(ink)
                }, LinearLayout.LayoutParams(dp(28), dp(28)))
                addView(text(item.title, 16f).apply { setPadding(dp(14), 0, 0, 0) })
                // Adds the key at the end, saves and returns to the edit canvas.
                setOnClickListener { change(keys + k) }
            }, lp(MATCH_PARENT))
        }
        show(col)
    }

    // ---- views ----

    fun show(v: View) { scroll.removeAllViews(); scroll.addView(v) }

    fun column() = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(paper)
        setPadding(dp(12), dp(12), dp(12), dp(12))
    }

    fun line() = LinearLayout(ctx).apply { gravity = Gravity.CENTER_VERTICAL }

    /** Spaced 8 dp from the next entry. */
    fun lp(w: Int) = LinearLayout.LayoutParams(w, WRAP_CONTENT).apply { bottomMargin = dp(8) }

    /**
     * A 2 dp ink stroke with rounded corners, filled with ink when on.
     */
    fun box(on: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(10).toFloat(); setStroke(dp(2), ink); setColor(if (on) ink else paper)
    }

    fun text(s: String, size: Float, color: Int = ink) = TextView(ctx).apply { text = s; textSize = size; setTextColor(color) }

    /** A row: ruled box, the item's icon and [title], then its controls. */
    fun titled(p: PanelItem, title: String) = line().apply {
        background = box(false); setPadding(dp(16), dp(8), dp(8), dp(8))
        addView(icon(iconOf(p), null))
        // Weight 1 lets the title take the free width, pushing the controls to the right.
        addView(text(title, 15f).apply { setPadding(dp(10), 0, dp(6), 0) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }

    /** A 40 dp icon button, inverted while [on]; a plain icon without [click]. */
    fun icon(res: Int, label: String?, on: Boolean = false, click: (() -> Unit)? = null) = ImageView(ctx).apply {
        setImageResource(res)
        // Tinted paper over an inked box when on, ink otherwise.
        imageTintList = ColorStateList.valueOf(if (on) paper else ink)
        if (on) background = box(true)
        contentDescription = label
        setPadding(dp(8), dp(8), dp(8), dp(8))
        // Callers that pass their own params to addView, as the edit button does, replace these.
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        click?.let { c -> setOnClickListener { c() } }
    }

    /** A title and text buttons, over the edit canvas or the chooser. */
    fun bar(title: String, vararg acts: Pair<String, () -> Unit>) = line().apply {
        // The title takes the free width so the action labels line up at the end.
        addView(text(title, 18f).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        for ((label, act) in acts) addView(text(label, 16f).apply {
            typeface = Typeface.DEFAULT_BOLD; setPadding(dp(12), dp(10), dp(12), dp(10)); setOnClickListener { act() }
        })
    }
}
