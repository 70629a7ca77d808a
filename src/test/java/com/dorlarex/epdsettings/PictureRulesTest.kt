/*
 * Unit tests of UserPictures' crop, PGM and grey helpers and of TimeZoneActivity's word splitting,
 * matching and offset formatting.
 */
package com.dorlarex.epdsettings

import android.graphics.Bitmap
import com.dorlarex.epdsettings.UserPictures.Box
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PictureRulesTest {
    @Test fun coverCropAndPgm() {
        // Each image is cropped to the 1264:1680 shape and centred. 4000×3000 keeps its height,
        // and its width becomes 3000×1264/1680 ≈ 2257, starting at x 871. 1000×3000 keeps its
        // width, and its height becomes ≈ 1329, starting at y 835. An exact fit stays whole.
        assertEquals(listOf(Box(871, 0, 3128, 3000), Box(208, 0, 1472, 1680), Box(0, 835, 1000, 2164), Box(0, 0, 1264, 1680)),
            listOf(4000 to 3000, 1680 to 1680, 1000 to 3000, 1264 to 1680).map { (w, h) -> UserPictures.coverCrop(w, h, 1264, 1680) })
        val px = byteArrayOf(1, 2, 3, -1, 0, 5)
        val pgm = UserPictures.pgm(3, 2, px)
        // The header is P5, then width and height, then maxval 255, each ending in a newline: 11
        // bytes before the raw pixels.
        assertEquals("P5\n3 2\n255\n", String(pgm, 0, 11))
        assertEquals(listOf(3, 2, px.toList()), UserPictures.readPgm(pgm)!!.let { listOf(it.first, it.second, it.third.toList()) })
        // Any run of whitespace separates header fields.
        assertNotNull(UserPictures.readPgm("P5 1  1\t255 x".toByteArray()))
        // Rejected inputs: no pixel data, P6, a comment, a maxval other than 255, a surplus byte,
        // zero width, and a missing byte.
        for (bad in listOf("P5\n1 1\n255", "P6\n1 1\n255\nx", "P5\n#c\n1 1\n255\nx", "P5\n1 1\n100\nx", "P5\n1 1\n255\nxy",
                "P5\n0 1\n255\n", "P5\n2 1\n255\nx")) assertNull(bad, UserPictures.readPgm(bad.toByteArray()))
        // The pixel count must equal width × height, here 6 against 4.
        assertThrows(IllegalArgumentException::class.java) { UserPictures.pgm(2, 2, px) }
    }

    @Test fun greyAndInversion() {
        val b = Bitmap.createBitmap(intArrayOf(-1, 0xFF000000.toInt(), 0, 0xFFFF0000.toInt(), 0x80000000.toInt()), 5, 1,
            Bitmap.Config.ARGB_8888)
        // Transparency blends over white: a clear pixel becomes 255, and black at alpha 128
        // becomes 255 − 128 = 127; opaque red gives 76.
        assertEquals(listOf(255, 0, 255, 76, 127), UserPictures.grey(b).map { it.toInt() and 255 })
        // In these cases, a false first flag never inverts; otherwise the result is true exactly
        // when the other two flags agree.
        assertEquals(listOf(false, false, true, true, false), listOf(false to true, true to false, true to true, false to false,
            false to true).mapIndexed { i, (n, l) -> UserPictures.offInverted(i > 0, n, l) })
    }

    @Test fun timeZoneSearch() {
        // Text is lowercased, stripped of accents and split on runs of spaces, and empty words are
        // dropped.
        assertEquals(listOf("sao", "paulo"), TimeZoneActivity.words("  São  PAULO "))
        assertEquals(emptyList<String>(), TimeZoneActivity.words(" "))
        val z = TimeZoneActivity.zones().first { it.id == "America/Sao_Paulo" }
        // Every query word must match something about the zone, its id with underscores included;
        // a query with no words matches.
        assertEquals(listOf(true, true, true, false, true), listOf("  São  Paulo ", "sao_paulo", "brazil america", "paulo tokyo", "")
            .map { TimeZoneActivity.matches(z, it) })
        // Offsets are milliseconds: −12,600,000 is −3.5 h and 20,700,000 is 5.75 h, printed as
        // signed hours and minutes.
        assertEquals(listOf("GMT-03:30", "GMT+00:00", "GMT+05:45"), listOf(-12600000, 0, 20700000).map { TimeZoneActivity.gmt(it) })
    }
}
