/*
 * Robolectric tests for the storage rules. They cover ConfigStore loading light values from the
 * state file, save history, rollback and trial lines, ChangedFile's reparse-on-change cache, and
 * trimEventFeed. They all work on real files under Store.dir.
 */
package com.dorlarex.epdsettings

import android.os.PowerManager
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    @Test fun loadAdoptsLightFromState() {
        ConfigStore.save(ctx, Config(cold = 5, warm = 6, lightApps = mapOf("a" to (1 to 2))))
        // Writes the state file, loads the config, and returns cold, warm and app a's light pair.
        fun load(state: String) = Store.file(ctx, "state").writeText(state).let { ConfigStore.load(ctx) }
            .let { listOf(it.cold, it.warm, it.lightApps["a"]) }
        assertEquals(listOf(5, 6, 1 to 2), ConfigStore.load(ctx).let { listOf(it.cold, it.warm, it.lightApps["a"]) })
        // Cold 20 is taken and warm 40 is not, and a line without '=' is skipped.
        assertEquals(listOf(20, 6, 1 to 2), load("cold=20\nwarm=40\nnoeq"))
        // With light_own naming a, the state values go to a's pair and the global ones stay.
        assertEquals(listOf(5, 6, 9 to 10), load("light_own=a\ncold=9\nwarm=10"))
        assertEquals(listOf(5, 6, 1 to 2), load("light_own=b\ncold=9\nwarm=10"))
        // A warm of 33 leaves a's whole pair unchanged.
        assertEquals(listOf(5, 6, 1 to 2), load("light_own=a\ncold=9\nwarm=33"))
        // While the screen is not interactive, no state value is taken.
        shadowOf(ctx.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        assertEquals(listOf(5, 6, 1 to 2), load("cold=20\nwarm=21"))
        ConfigStore.file(ctx).delete()
        // With no config file, load gives the default Config.
        assertEquals(Config(), ConfigStore.load(ctx))
    }

    @Test fun historyRollbackAndTrial() {
        val dir = Store.dir(ctx)
        fun hist() = ConfigStore.history(ctx)
        ConfigStore.save(ctx, Config(settleMs = 100))
        // The trial adds an enh_trial line ending in digits, but it does not enter history and
        // load does not see it.
        ConfigStore.saveWithTrial(ctx, Config(settleMs = 500), "text,weight=100")
        assertTrue(hist().isEmpty())
        assertTrue(Regex("enh_trial=text,weight=100;\\d+\n$").containsMatchIn(ConfigStore.file(ctx).readText()))
        assertEquals(Config(settleMs = 500), ConfigStore.load(ctx))
        // These seed thirteen history entries, and the newest one gets the current file's content.
        for (i in 0..12) File(dir, "hist-${1_000_000_000_000 + i}.conf").writeText("old$i")
        File(dir, "hist-1000000000012.conf").writeText(ConfigStore.file(ctx).readText())
        ConfigStore.save(ctx, Config(settleMs = 200))
        assertEquals(13, hist().size)
        File(dir, "hist-1000000000012.conf").writeText("x")
        ConfigStore.save(ctx, Config(settleMs = 300))
        ConfigStore.save(ctx, Config(settleMs = 400))
        val h = hist()
        // h[0] holding 200 and the last name ending in 002 show the list runs newest first, with
        // the two oldest seeded entries gone.
        assertEquals(listOf(12, 200, "hist-1000000000002.conf"),
            listOf(h.size, Config.parse(h[0].readText()).settleMs, h.last().name))
        assertTrue(ConfigStore.rollback(ctx, h[0]))
        assertEquals(200, ConfigStore.load(ctx).settleMs)
        // Rolling back to a missing file returns false.
        assertFalse(ConfigStore.rollback(ctx, File(dir, "nope")))
    }

    @Test fun changedFileAndEventFeed() {
        val f = File(Store.dir(ctx), "btnlog")
        var n = 0
        // The parser counts its calls in n and throws on a first line "bad".
        val cf = ChangedFile(f, emptyList()) { n++; check(it.firstOrNull() != "bad"); it }
        fun r(text: String? = null) = text?.let { f.writeText(it) }.let { cf.read() to n }
        assertEquals(emptyList<String>() to 0, r())
        assertEquals(listOf("a") to 1, r("a\n"))
        // An unchanged file is not parsed again.
        assertEquals(listOf("a") to 1, r())
        assertEquals(listOf("a", "b") to 2, r("a\nb\n"))
        f.setLastModified(1_600_000_000_000)
        // A new modification time alone makes it parse again.
        assertEquals(listOf("a", "b") to 3, r())
        // A file renamed into place with the same time is still seen as changed.
        File(f.parent, "g").apply { writeText("a\nc\n"); setLastModified(1_600_000_000_000); renameTo(f) }
        assertEquals(listOf("a", "c") to 4, r())
        // A failed parse gives the default empty list and is retried on the next read.
        assertEquals(emptyList<String>() to 5, r("bad\n"))
        assertEquals(emptyList<String>() to 6, r())
        f.delete()
        // A deleted file reads as empty without a parse.
        assertEquals(emptyList<String>() to 6, r())
        val e = File(Store.dir(ctx), "events")
        assertFalse(trimEventFeed(e, 0, 5000, 2000))
        e.writeText("0123456789")
        // Neither of these calls trims, and the file keeps its ten bytes.
        assertEquals(listOf(false, false, 10L), listOf(trimEventFeed(e, 5, 1999, 2000), trimEventFeed(e, 10, 5000, 2000), e.length()))
        // With these arguments the feed is emptied and the call returns true.
        assertEquals(listOf(true, 0L), listOf(trimEventFeed(e, 5, 2000, 2000), e.length()))
    }
}
