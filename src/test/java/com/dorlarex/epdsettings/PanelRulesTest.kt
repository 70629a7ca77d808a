/*
 * Plain JUnit checks of PanelLayout's pure list rules: parsing and serializing the saved key list,
 * reordering keys, finding where a dragged slot drops, and grouping keys into blocks.
 */
package com.dorlarex.epdsettings

import com.dorlarex.epdsettings.PanelLayout.Slot
import org.junit.Assert.*
import org.junit.Test

class PanelRulesTest {
    @Test fun parseKnownSerialize() {
        assertEquals(PanelLayout.DEFAULT, PanelLayout.parse(null))
        val keys = listOf("status", "wifi", "app:com.a", "sc:com.a/id", "tile:com.a/.T")
        // Parsing trims entries and drops empty, unknown, repeated and malformed keys, including
        // bad packages, a shortcut id that holds a slash, and tiles with missing or extra parts;
        // the first occurrence of a key is kept.
        assertEquals(keys, PanelLayout.parse(" status ,wifi,,bogus,status,app:com.a,app:.bad,app:a b,sc:com.a/id," +
            "sc:com.a/,${PanelLayout.shortcut("com.a", "x/y")},sc:/id,tile:com.a/.T,tile:/x,tile:a/b/c"))
        assertEquals(keys, PanelLayout.parse(PanelLayout.serialize(keys)))
        // An empty layout survives the round trip as empty, not as the default.
        assertEquals(emptyList<String>(), PanelLayout.parse(PanelLayout.serialize(emptyList())))
    }

    @Test fun movesAndDrops() {
        val k = listOf("a", "b", "c")
        // moveTo inserts the key at the index, clamped to the end; a negative index or an unknown
        // key leaves the list as it was.
        assertEquals(listOf(listOf("b", "c", "a"), k, k, listOf("a", "c", "b")), listOf(PanelLayout.moveTo(k, "a", 5),
            PanelLayout.moveTo(k, "a", -1), PanelLayout.moveTo(k, "z", 0), PanelLayout.moveTo(k, "c", 1)))
        // move swaps the key with the one that many places on, so a by 2 gives c b a; a target
        // past either end changes nothing.
        assertEquals(listOf(listOf("c", "b", "a"), k, k, k), listOf(PanelLayout.move(k, "a", 2), PanelLayout.move(k, "a", -1),
            PanelLayout.move(k, "z", 1), PanelLayout.move(k, "c", 1)))
        val s = listOf(Slot("A", 0f, 0f, 100f, 100f, false), Slot("B", 100f, 0f, 200f, 100f, false),
            Slot("C", 200f, 0f, 300f, 100f, false), Slot("R", 0f, 100f, 300f, 150f, true))
        fun d(x: Float, y: Float, who: String = "A") = PanelLayout.dropIndex(s, who, x, y)
        // While A is dragged, (120,50) gives 0 and (160,50) gives 1, on either side of B's middle
        // at x 150. The wide slot R splits into top and bottom halves, giving 2 or 3, and points
        // past every slot go to the end.
        assertEquals(listOf(0, 0, 1, 2, 2, 3, 2, 0, 3), listOf(d(50f, 50f), d(120f, 50f), d(160f, 50f), d(400f, 50f),
            d(100f, 110f), d(100f, 140f), d(150f, 50f, "C"), PanelLayout.dropIndex(s.take(1), "A", 500f, 500f), d(500f, 500f)))
    }

    @Test fun blocks() {
        // For this sample, wifi and bt form one block, the app joins clean, eink and sleep, and
        // every other key stands alone.
        assertEquals(listOf(listOf("status"), listOf("wifi", "bt"), listOf("bright"), listOf("app:x", "clean", "eink", "sleep"),
            listOf("airplane"), listOf("refresh")), PanelLayout.blocks(listOf("status", "wifi", "bt", "bright", "app:x",
            "clean", "eink", "sleep", "airplane", "refresh")))
    }
}
