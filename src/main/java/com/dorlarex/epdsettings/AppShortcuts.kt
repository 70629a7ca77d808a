/*
 * Finds a package's launcher activities and reads the shortcuts XML resource each one names in its
 * meta-data. parse walks that XML with a pull parser and builds one Option per complete, enabled
 * shortcut. It keeps the fields of the open shortcut in local variables, fills them from start
 * tags and clears them at each shortcut end tag. A shortcut is kept if its intent resolves to an
 * exported activity that needs no permission, and otherwise only if bridgeable accepts it. launch
 * then either starts the intent directly or, for bridge entries, hands a text command to
 * EinkEventService.emit.
 */
package com.dorlarex.epdsettings

import android.R
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import org.xmlpull.v1.XmlPullParser

/**
 * Reads an app's static shortcuts (shortcuts.xml) from its package resources so they can be offered
 * as one-tap launches.
 */
object AppShortcuts {

    /**
     * The package's own Resources are held so that icon ids from its XML resolve there, not in
     * this app; viaBridge is true only for shortcuts that failed startable but passed bridgeable.
     */
    class Option(
        val pkg: String,
        val id: String,
        val label: String,
        private val iconRes: Int,
        private val res: Resources,
        val intent: Intent,
        val viaBridge: Boolean,
    ) {
        fun icon(ctx: Context): Drawable? = try {
            // An iconRes of 0 means the shortcut had no icon attribute, so the app icon is used
            // instead; any lookup failure gives null.
            if (iconRes != 0) res.getDrawable(iconRes, null)
            else ctx.packageManager.getApplicationIcon(pkg)
        } catch (e: Exception) { null }

        /**
         * The symbolic glyph for grid display, cropped and zoomed in. For an adaptive icon, that is its
         * foreground layer drawn at 2x inside the bounds, which crops the filled background disc so only
         * a small glyph is visible. Null if the icon is not adaptive or has no foreground.
         */
        fun glyph(ctx: Context): Drawable? {
            val d = icon(ctx)
            return if (d is AdaptiveIconDrawable) {
                // mutate() keeps alpha or filter changes made through Zoom from reaching other
                // drawables that share this foreground's state.
                val fg = d.foreground?.mutate() ?: return null
                Zoom(fg, 2f)
            } else {
                null
            }
        }
    }

    fun of(ctx: Context, pkg: String): List<Option> {
        val pm = ctx.packageManager
        val out = ArrayList<Option>()
        val homes = try {
            // GET_META_DATA is required to fill activityInfo.metaData; without it every activity
            // would read a ref of 0 and be skipped.
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), PackageManager.GET_META_DATA)
        } catch (e: Exception) { emptyList() }
        for (ri in homes) {
            val ai = ri.activityInfo ?: continue
            val ref = ai.metaData?.getInt("android.app.shortcuts", 0) ?: 0
            if (ref == 0) continue
            val res = try {
                // createPackageContext(pkg) aggregates the base and all splits; createContextForSplit
                // folds in the split holding this activity's resources. Falls back to the
                // application's own resources.
                var ctx = ctx.createPackageContext(pkg, 0)
                ai.splitName?.let { ctx.createContextForSplit(it)?.let { c -> ctx = c } }
                ctx.resources
            } catch (e: Exception) {
                try { pm.getResourcesForApplication(ai.applicationInfo) } catch (e2: Exception) { null }
            } ?: continue
            // A failure while parsing drops the rest of that file, but Options already added from
            // it stay in out.
            try { parse(ctx, pkg, res, ref, out) } catch (e: Exception) { }
        }
        // Several launcher activities can name the same file, so duplicates by id are dropped and
        // the first one seen is kept.
        return out.distinctBy { it.id }
    }

    /**
     * Re-reads and re-parses every shortcut file of the package on each call.
     */
    fun find(ctx: Context, pkg: String, id: String): Option? = of(ctx, pkg).firstOrNull { it.id == id }

    /** @return true if a launch was sent (or, for a bridge entry, emitted). */
    fun launch(ctx: Context, o: Option): Boolean {
        if (o.viaBridge) {
            val t = o.intent.component ?: return false
            // The command is one space-separated line, e.g. "LAUNCH com.x/.Main com.x.OPEN"; true
            // only means it was emitted.
            EinkEventService.emit(ctx, "LAUNCH ${t.flattenToString()} ${o.intent.action}")
            return true
        }
        return try {
            // NEW_TASK is needed to start from a non-activity context, and CLEAR_TASK makes the
            // target start in a fresh task.
            ctx.startActivity(Intent(o.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            true
        } catch (e: Exception) { false }
    }

    private fun at(p: XmlResourceParser, attr: Int, name: String): Int {
        for (i in 0 until p.attributeCount) {
            // An attribute matches by framework resource id or by plain name, so both compiled and
            // unprefixed attributes are found.
            if (p.getAttributeNameResource(i) == attr || p.getAttributeName(i) == name) return i
        }
        return -1
    }

    private fun str(res: Resources, p: XmlResourceParser, attr: Int, name: String): String? {
        val i = at(p, attr, name); if (i < 0) return null
        val r = p.getAttributeResourceValue(i, 0)
        // A reference such as @string/x is resolved through the package's res; if that lookup
        // fails the result is null, not the raw attribute text.
        return if (r != 0) try { res.getString(r) } catch (e: Exception) { null } else p.getAttributeValue(i)
    }

    private fun ref(p: XmlResourceParser, attr: Int, name: String): Int {
        // Gives 0 when the attribute is absent or is not a resource reference.
        val i = at(p, attr, name); return if (i < 0) 0 else p.getAttributeResourceValue(i, 0)
    }

    private fun flag(p: XmlResourceParser, attr: Int, name: String, def: Boolean): Boolean {
        val i = at(p, attr, name); return if (i < 0) def else p.getAttributeBooleanValue(i, def)
    }

    private fun parse(ctx: Context, pkg: String, res: Resources, xmlRes: Int, out: MutableList<Option>) {
        res.getXml(xmlRes).use { p ->
            var id: String? = null; var label: String? = null; var icon = 0
            var enabled = true; var intent: Intent? = null
            while (true) {
                val ev = p.next()
                if (ev == XmlPullParser.END_DOCUMENT) break
                when (ev) {
                    XmlPullParser.START_TAG -> when (p.name) {
                        "shortcut" -> {
                            id = str(res, p, R.attr.shortcutId, "shortcutId")
                            label = str(res, p, R.attr.shortcutShortLabel, "shortcutShortLabel")
                                ?: str(res, p, R.attr.shortcutLongLabel, "shortcutLongLabel")
                            icon = ref(p, R.attr.icon, "icon")
                            enabled = flag(p, R.attr.enabled, "enabled", true)
                            intent = null
                        }
                        "intent" -> if (id != null) {
                            val action = str(res, p, R.attr.action, "action") ?: Intent.ACTION_VIEW
                            intent = Intent(action)
                            val tp = str(res, p, R.attr.targetPackage, "targetPackage")
                            val tc = str(res, p, R.attr.targetClass, "targetClass")
                            if (tp != null && tc != null) intent.setComponent(ComponentName(tp, tc))
                            str(res, p, R.attr.data, "data")?.let { intent.data = Uri.parse(it) }
                        }
                        "extra" -> if (intent != null) {
                            val k = str(res, p, R.attr.name, "name"); val v = str(res, p, R.attr.value, "value")
                            if (k != null && v != null) intent.putExtra(k, v)
                        }
                    }
                    XmlPullParser.END_TAG -> if (p.name == "shortcut") {
                        // For example, a shortcut with enabled="false", or with no intent, or with
                        // a blank label adds nothing.
                        if (enabled && intent != null && id != null && !label.isNullOrBlank()) {
                            // A direct launch is preferred; the bridge is tried only when the
                            // intent does not resolve to a usable activity.
                            when {
                                startable(ctx, intent) -> out.add(Option(pkg, id, label, icon, res, intent, false))
                                bridgeable(intent) -> out.add(Option(pkg, id, label, icon, res, intent, true))
                            }
                        }
                        // Reset here so nothing from one shortcut leaks into the next.
                        id = null; label = null; icon = 0; enabled = true; intent = null
                    }
                }
            }
        }
    }

    /**
     * NAME allows $ so nested class names pass; the action pattern below does not allow it.
     */
    private val NAME = Regex("[A-Za-z0-9._$]+")
    /** A shortcut the bridge can deliver: one routable explicit component target. */
    private fun bridgeable(i: Intent): Boolean {
        val t = i.component ?: return false
        // The bridge line carries only the component and the action, so an intent with data,
        // extras or categories is rejected.
        if (i.data != null || i.extras?.isEmpty == false || !i.categories.isNullOrEmpty()) return false
        return i.action?.matches(Regex("[A-Za-z0-9._]+")) == true &&
            t.packageName.matches(NAME) && t.className.matches(NAME)
    }

    private fun startable(ctx: Context, i: Intent): Boolean = try {
        // A non-exported or permission-guarded target returns false, so parse falls back to the
        // bridge check.
        ctx.packageManager.resolveActivity(i, 0)?.activityInfo?.let { it.exported && it.permission == null } ?: false
    } catch (e: Exception) { false }

    /** Crops an adaptive icon's filled background disc by drawing its foreground glyph zoomed in. */
    private class Zoom(private val d: Drawable, private val k: Float) : Drawable() {
        override fun draw(c: Canvas) {
            val b = bounds
            c.save()
            // With k = 2, scaling about the center makes the middle half of the foreground fill
            // the bounds, e.g. 50 of 100 pixels each way.
            c.scale(k, k, b.exactCenterX(), b.exactCenterY())
            d.bounds = b
            d.draw(c)
            c.restore()
        }
        override fun setAlpha(a: Int) { d.alpha = a }
        override fun setColorFilter(cf: ColorFilter?) { d.colorFilter = cf }
        /**
         * Always reports TRANSLUCENT, whatever the wrapped drawable says.
         */
        @Suppress("DEPRECATION") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
