/*
 * Robolectric tests that bind ModeTile through its binder interface as the system does, tap it,
 * and drive the dialog it shows by label. A view is found by its text or content description, and
 * then its nearest clickable ancestor is clicked. The results are read back from ConfigStore, the
 * event feed, the started activities and PanelLayout.load. The tests cover what panel entries do,
 * how layout edits are saved, and entries for another app's launcher activity, shortcut and tile.
 */
package com.dorlarex.epdsettings

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.service.quicksettings.IQSService
import android.service.quicksettings.IQSTileService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private val app = RuntimeEnvironment.getApplication()

    /** ModeTile bound as the system binds a tile, and listening as in an open shade; the system's
     *  tile host, handed to onBind, is stood in for (it gives the tile and hears of the dialog). */
    private fun bind(): IQSTileService {
        // A dynamic proxy of the host interface: getTile returns a new Tile, and every other call
        // returns null.
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, m, _ -> if (m.name == "getTile") Tile() else null }
        // TileService.onBind takes the host from the service extra and a token from the token
        // extra; attachInterface makes the local Binder resolve to the proxy.
        val extras = Bundle().apply { putBinder("service", Binder().apply { attachInterface(host as IQSService, IQSService::class.java.name) }); putBinder("token", Binder()) }
        // asInterface on the binder that comes back yields the tile's stub, and onStartListening
        // matches an open shade.
        return IQSTileService.Stub.asInterface(Robolectric.buildService(ModeTile::class.java).create().get().onBind(Intent().putExtras(extras))).also { it.onStartListening() }
    }

    /** A tap on the tile; the panel it shows. */
    private fun IQSTileService.tap(): Dialog { onClick(Binder()); idle(); return ShadowDialog.getLatestDialog() }
    private fun open() = bind().tap()

    /**
     * findViewsWithText matches case-insensitive substrings, so a count for one label also counts
     * any other label that contains it.
     */
    private fun Dialog.views(s: String) = ArrayList<View>().also {
        window!!.decorView.findViewsWithText(it, s, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }

    private fun Dialog.click(s: String) {
        var v = views(s).first()
        // A label usually sits inside a clickable row or tile, so the walk climbs its parents to
        // the first clickable view.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /**
     * Returns the first PanelEditView in depth-first order, or null if there is none.
     */
    private fun find(v: View): PanelEditView? =
        v as? PanelEditView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    @Test fun panelEntriesAct() {
        // One panel at a time: a second tap replaces the first, and closing the shade closes it.
        val tile = bind()
        val first = tile.tap()
        val second = tile.tap()
        assertTrue(!first.isShowing && second.isShowing)
        tile.onStopListening(); idle()
        assertTrue(!second.isShowing)
        // The fg line names the foreground app, which per-app entries such as Refresh act on.
        Store.file(app, "state").writeText("fg=com.example.reader\n")
        val d = open()
        assertTrue(d.isShowing)
        d.click("Brightness up")
        d.click("Refresh up")
        val c = ConfigStore.load(app)
        // Brightness up takes cold to 15, and Refresh up sets that app's refresh style to fast.
        assertEquals(15, c.cold)
        assertEquals("fast", RefreshStyle.current(c, "com.example.reader"))
        d.click("Airplane")
        d.click("Rotate 90")
        // Airplane and Rotate only log events, in click order.
        assertEquals("AIRPLANE on\nROTATE 90\n", events())
        d.click("E-Ink")
        // E-Ink opens the main settings screen and closes the panel.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(!d.isShowing)
    }

    @Test fun panelEdits() {
        val d = open()
        d.click("Edit")
        // The edit view's listener is called directly for remove, move and add; adding opens a
        // list in which tapping Location picks it.
        val l = find(d.window!!.decorView)!!.listener!!
        l.onRemove("wifi")
        l.onMove("dark", 0)
        l.onAdd()
        d.click("Location")
        // dark has moved to the front, wifi is gone and location is appended at the end; the saved
        // layout and the edit view must agree.
        val keys = listOf("dark") + (PanelLayout.DEFAULT - "wifi" - "dark") + "location"
        assertEquals(keys, PanelLayout.load(app))
        assertEquals(keys, find(d.window!!.decorView)!!.keys)
        d.click("Done")
        // After Done, the panel is rebuilt from the new layout.
        assertEquals(1, d.views("Location").size)
        assertEquals(0, d.views("Wi-Fi").size)
        d.click("Edit")
        // Reset restores the default layout.
        d.click("Reset")
        assertEquals(PanelLayout.DEFAULT, PanelLayout.load(app))
    }

    @Test fun appEntries() {
        val pm = shadowOf(app.packageManager)
        val pkg = "com.example.notes"
        // An app whose launcher activity declares this app's shortcuts (its resources are this app's
        // apk), aimed at an exported screen; and a tile of its own.
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            // Pointing the source dir at this app's apk lets that package's shortcut metadata
            // resolve to this app's R.xml.xshortcuts.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Notes"; publicSourceDir = app.applicationInfo.sourceDir }
        })
        // MainActivity is marked exported so that the shortcut aimed at it counts as launchable.
        pm.addOrUpdateActivity(app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0).apply { exported = true })
        val main = ComponentName(pkg, "$pkg.Main")
        // Shortcut metadata together with a launcher filter make this the package's launch
        // activity.
        pm.addActivityIfNotPresent(main).metaData = Bundle().apply { putInt("android.app.shortcuts", R.xml.xshortcuts) }
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val tile = ComponentName(pkg, "$pkg.NoteTile")
        pm.addServiceIfNotPresent(tile).nonLocalizedLabel = "Quick note"
        // A QS tile filter and a label let the service show up as an addable tile.
        pm.addIntentFilterForService(tile, IntentFilter(TileService.ACTION_QS_TILE))
        val d = open()
        d.click("Edit")
        // Each entry is added the same way: open the add list, then tap its label.
        for (t in listOf("Notes", "Buttons", "Quick note")) { find(d.window!!.decorView)!!.listener!!.onAdd(); d.click(t) }
        // The three entries land as the last three keys, in the order they were added.
        assertEquals(listOf(PanelLayout.app(pkg), PanelLayout.shortcut(pkg, "buttons"), PanelLayout.appTile(tile)), PanelLayout.load(app).takeLast(3))
        d.click("Done")
        d.click("Notes")
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
        // A fresh panel is opened for each check.
        open().click("Buttons")
        // Tapping the Buttons shortcut starts an activity with page set to buttons.
        assertEquals("buttons", shadowOf(app).nextStartedActivity.getStringExtra("page"))
        open().click("Quick note")
        // The tile entry starts the app's launcher activity.
        assertEquals(main, shadowOf(app).nextStartedActivity.component)
    }
}
