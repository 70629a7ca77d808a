package com.dorlarex.epdsettings

import android.app.Dialog
import android.app.PendingIntent
import android.service.quicksettings.IQSService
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
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    private val app = RuntimeEnvironment.getApplication()

    /** ModeTile's tap; the system's tile host (set by onBind alone) is stood in for: it starts what
     *  the tile hands it. */
    private fun open(): Dialog {
        val tile = Robolectric.buildService(ModeTile::class.java).create().get()
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, m, a ->
            if (m.name == "startActivity") (a[1] as PendingIntent).send(); null
        })
        tile.onClick()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.click(s: String) {
        val out = ArrayList<View>()
        window!!.decorView.findViewsWithText(out, s, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        var v = out.first()
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    private fun events() = Store.file(app, "events").readText()

    @Test fun panelEntriesAct() {
        Store.file(app, "state").writeText("fg=com.example.reader\n")
        val d = open()
        assertTrue(d.isShowing)
        d.click("Brightness up")
        d.click("Refresh up")
        val c = ConfigStore.load(app)
        assertEquals(15, c.cold)
        assertEquals("fast", RefreshStyle.current(c, "com.example.reader"))
        d.click("Airplane")
        d.click("Rotate 90")
        assertEquals("AIRPLANE on\nROTATE 90\n", events())
        d.click("E-Ink")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(!d.isShowing)
    }
}
