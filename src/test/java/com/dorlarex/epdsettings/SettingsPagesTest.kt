/*
 * Robolectric tests that drive MainActivity's pages through the shared Ui helper, clicking items
 * by their shown text or content description. Each test first seeds state: the package manager's
 * launcher list, ConfigStore, files under Store, or the stub notice provider. It then checks the
 * result through conf(), those files or the started intents. The @After hook ends every Ui the
 * test opened.
 */
package com.dorlarex.epdsettings

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import com.dorlarex.updater.NoticeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config as RConfig
import java.io.File

@RunWith(RobolectricTestRunner::class)
@RConfig(qualifiers = "w400dp-h800dp")
class SettingsPagesTest {
    @After fun end() = Ui.end()

    @Test fun appPagesSetAndResetTheirApp() {
        // Two launcher entries give the Apps page something to list, with labels taken from
        // nonLocalizedLabel.
        listOf("com.a" to "Alpha", "com.b" to "Beta").forEach { (p, l) ->
            shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = p; name = "$p.Main" }; nonLocalizedLabel = l })
        }
        // Only com.b starts with an entry, a scroll distance, and the test expects its row to read
        // "Own settings" while Alpha's row does not.
        ConfigStore.save(ctx, Config(scrollApps = mapOf("com.b" to 50)))
        val ui = Ui()
        ui.click("Apps")
        // The app list is awaited with settle, which lets real time pass, not just a main looper
        // idle.
        settle()
        assertTrue(ui.nodes().any { ui.words(it) == listOf("Beta", "Own settings") })
        ui.click("Alpha", "Web")
        assertEquals(Mode.WEB, conf().scope("com.a").mode)
        ui.click("Night", "Everything")
        ui.set("Scroll distance", 40f)
        val c = conf()
        // The preset name, the enh value "all", invert and the app's scroll distance are all
        // checked in one list.
        assertEquals(listOf<Any?>("Night", "all", true, 40), listOf(c.presetOf["com.a"], c.scope("com.a").enh, c.scope("com.a").invert, c.scrollApps["com.a"]))
        ui.click("Reset this app")
        assertFalse("com.a" in conf().ownScopes())
    }

    @Test fun buttonsPageSetsSetsAndSlotsAndShowsTheLog() {
        // A raw log line is seeded so the page can be checked for its readable form, "Upper tap:
        // Next page".
        Store.file(ctx, "btnlog").writeText("upper tap -> next_page\n")
        val ui = Ui()
        ui.click("Buttons")
        assertTrue(ui.has("Upper tap: Next page"))
        ui.click("Page turn")
        assertEquals("pages", ButtonSets.current(conf(), "*")?.key)
        ui.click("Upper hold", "Repeat the tap action")
        assertEquals("repeat", conf().btnAction("*", "uh"))
        // After one slot is changed by hand, the page shows "Custom".
        assertTrue(ui.has("Custom"))
    }

    @Test fun backupExportsImportsAndRollsBack() {
        // This 100 is the value that Roll back must bring back after the import.
        ConfigStore.save(ctx, Config(settleMs = 100))
        val ui = Ui()
        val out = File(ctx.cacheDir, "out.txt")
        ui.click("Backup", "Export")
        ui.pick(out)
        assertTrue(out.readText().startsWith(ConfigStore.EXPORT_HEADER))
        val inp = File(ctx.cacheDir, "in.txt")
        // A file without the export header is refused with a message.
        inp.writeText("settle_ms=333\n")
        ui.click("Import")
        ui.pick(inp)
        assertTrue(ui.has("Not an export of these settings"))
        // The real export with one value edited is accepted.
        inp.writeText(out.readText().replace("settle_ms=100", "settle_ms=333"))
        ui.click("Import")
        ui.pick(inp)
        assertEquals(333, conf().settleMs)
        ui.click("Roll back")
        assertEquals(100, conf().settleMs)
    }

    /**
     * Native graphics make Bitmap.compress write a real PNG that the app can decode.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun picturesAreSetAndCleared() {
        val png = File(ctx.cacheDir, "p.png")
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val ui = Ui()
        ui.click("Pictures", "Pick a wallpaper")
        ui.pick(png)
        ui.click("Pick a power-off picture")
        ui.pick(png)
        assertTrue(ui.has("Power-off picture set"))
        assertTrue(UserPictures.wallpaperFile(ctx).exists() && UserPictures.poweredOffFile(ctx).exists())
        ui.click("Clear the wallpaper", "Clear the power-off picture", "Wallpaper turn")
        assertFalse(UserPictures.wallpaperFile(ctx).exists() || UserPictures.poweredOffFile(ctx).exists() || BooxWallpaper.turns(ctx))
    }

    @Test fun updateNoticeShowsAndOpensTheUpdater() {
        // The stub answers the provider call on the authority the app queries, with the text set
        // next.
        Robolectric.setupContentProvider(NoticeProvider::class.java, "com.dorlarex.updater.notice")
        NoticeProvider.text = "Version 2 is ready"
        val ui = Ui()
        settle()
        ui.click("Version 2 is ready")
        // Tapping the notice starts the system update settings action.
        assertEquals("android.settings.SYSTEM_UPDATE_SETTINGS", shadowOf(ui.a).nextStartedActivity.action)
    }

    @Test fun launcherShortcutsOpenTheirPages() {
        // The "page" extra chooses the page the activity opens on.
        assertTrue(Ui(Intent().putExtra("page", "buttons")).has("Upper tap"))
        assertTrue(Ui(Intent().putExtra("page", "foreground")).has("Time zone"))
        // A foreground app named in the state file gives the foreground page a per-app reset.
        Store.file(ctx, "state").writeText("fg=com.a\n")
        assertTrue(Ui(Intent().putExtra("page", "foreground")).has("Reset this app"))
    }
}
