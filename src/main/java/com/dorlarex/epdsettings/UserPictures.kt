package com.dorlarex.epdsettings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil

/**
 * The user's own backgrounds, kept in private storage:
 *  - lock-screen wallpaper → wallpaper_user.png
 *  - power-off image → powered_off_user.pgm (grey 8-bit P5 at panel size)
 */
object UserPictures {
    /** Panel logical size. */
    const val PANEL_W = 1264
    const val PANEL_H = 1680
    const val WALLPAPER = "wallpaper_user.png"
    const val POWERED_OFF = "powered_off_user.pgm"
    /** Source bitmaps are downscaled to at most this on the longest side. */
    private const val WALLPAPER_MAX = 2048

    data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int)

    fun wallpaperFile(ctx: Context) = File(Store.dir(ctx), WALLPAPER)
    fun poweredOffFile(ctx: Context) = File(Store.dir(ctx), POWERED_OFF)

    /**
     * Centre + cover crop: the largest target-aspect window inside the source, centred.
     * The aspect comparison is done by cross-multiplying in longs; results are clamped
     * to the source bounds.
     */
    fun coverCrop(w: Int, h: Int, tw: Int, th: Int): Box {
        // source aspect > target aspect  ⇔  w/h > tw/th  ⇔  w*th > h*tw
        return if (w.toLong() * th > h.toLong() * tw) {
            // Too wide: keep full height, crop the width.
            val keptW = ((h.toLong() * tw + th / 2) / th).toInt().coerceIn(1, w)
            // Rounded to nearest: 4000x3000 into 1264x1680 gives keptW = (3000*1264 + 840) / 1680
            // = 2257, left = 871, Box(871, 0, 3128, 3000).
            val left = (w - keptW) / 2
            Box(left, 0, left + keptW, h)
        } else {
            // Too tall (or same aspect): keep full width, crop the height.
            val keptH = ((w.toLong() * th + tw / 2) / tw).toInt().coerceIn(1, h)
            val top = (h - keptH) / 2
            Box(0, top, w, top + keptH)
        }
    }

    /** P5 header: 'P5', ascii dims, 255, then w*h greys. */
    fun pgm(w: Int, h: Int, px: ByteArray): ByteArray {
        // A size mismatch throws IllegalArgumentException, which setPoweredOff's runCatching turns
        // into false.
        require(px.size == w * h)
        return ("P5\n$w $h\n255\n").toByteArray(Charsets.UTF_8) + px
    }

    /**
     * Parse a P5 (w, h, 255, raw). Null on any structural mismatch.
     */
    fun readPgm(b: ByteArray): Triple<Int, Int, ByteArray>? {
        // "P5\n1 1\n255\n" is 11 bytes, the shortest header this accepts.
        if (b.size < 11 || b[0] != 'P'.code.toByte() || b[1] != '5'.code.toByte()) return null
        var i = 2
        val dims = IntArray(3)
        for (n in 0 until 3) {
            // A '#' comment line has no digits, so such files are rejected rather than skipped.
            while (i < b.size && b[i].toInt().toChar().isWhitespace()) i++
            var v = 0; var digits = 0
            while (i < b.size && b[i].toInt().toChar().isDigit()) { v = v * 10 + (b[i] - '0'.code.toByte()); i++; digits++ }
            if (digits == 0) return null
            dims[n] = v
        }
        // Exactly one byte is skipped, whatever it is; the payload is everything after it.
        i++ // the single whitespace byte that precedes the payload
        val (w, h, maxval) = Triple(dims[0], dims[1], dims[2])
        // The payload must be exactly w*h bytes; trailing or missing bytes reject the file.
        return if (maxval != 255 || w <= 0 || h <= 0 || b.size - i != w * h) null
        else Triple(w, h, b.copyOfRange(i, b.size))
    }

    /** ITU-R BT.601 luma, alpha flattened over white. */
    fun grey(b: Bitmap): ByteArray {
        val px = IntArray(b.width * b.height)
        // getPixels yields non-premultiplied ARGB, so alpha is blended below exactly once.
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return ByteArray(px.size) { i ->
            val c = px[i]
            val a = (c ushr 24) and 255
            // The weights sum to 1000, so pure white stays 255.
            val l = (((c shr 16) and 255) * 299 + ((c shr 8) and 255) * 587 + (c and 255) * 114) / 1000
            ((l * a + 255 * (255 - a)) / 255).toByte()
        }
    }

    private fun decode(ctx: Context, uri: Uri, size: (Int, Int) -> Pair<Int, Int>): Bitmap {
        val src = ImageDecoder.createSource(ctx.contentResolver, uri)
        return ImageDecoder.decodeBitmap(src) { d, info, _ ->
            val (w, h) = size(info.size.width, info.size.height)
            d.setTargetSize(w, h)
            // Hardware bitmaps allow neither getPixels nor drawing onto a software Canvas, so both
            // callers need software memory.
            d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
        }
    }

    /** Write to a sibling tmp file, fsync, then atomically keep it under [f]'s name. */
    private fun writeAtomically(f: File, data: ByteArray) {
        // The temp file sits in the same directory, so the rename stays within one filesystem.
        val tmp = File(f.parentFile, "${f.name}.tmp")
        FileOutputStream(tmp).use { it.write(data); it.fd.sync() }
        // Readable by every user, not only the owner.
        tmp.setReadable(true, false)
        // Failure throws IllegalStateException, which the callers' runCatching reports as false.
        if (!tmp.renameTo(f)) { tmp.delete(); error("could not keep ${f.name}") }
    }

    fun setWallpaper(ctx: Context, uri: Uri) = runCatching {
        // Cap the long side.
        val bmp = decode(ctx, uri) { w, h ->
            val f = minOf(1f, WALLPAPER_MAX.toFloat() / maxOf(w, h))
            // 4000x3000 gives f = 0.512 and 2048x1536; images already within 2048 keep their size
            // (f = 1).
            Pair(maxOf(1, (w * f).toInt()), maxOf(1, (h * f).toInt()))
        }
        val png = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png)
        // Freed before the write so only the PNG bytes stay in memory.
        bmp.recycle()
        writeAtomically(wallpaperFile(ctx), png.toByteArray())
    }.isSuccess

    /** Centre-cover crop to the exact panel size, grey 8-bit P5. */
    fun setPoweredOff(ctx: Context, uri: Uri) = runCatching {
        // Decode at (at least) the cover size so the crop never needs to upscale.
        val src = decode(ctx, uri) { w, h ->
            val cover = maxOf(PANEL_W.toFloat() / w, PANEL_H.toFloat() / h).toDouble()
            // A 1000x1000 source gives cover = 1.68 and decodes at 1680x1680, cropped to Box(208,
            // 0, 1472, 1680). maxOf keeps float rounding from landing a pixel short of the panel.
            Pair(maxOf(PANEL_W, ceil(w * cover).toInt()),
                 maxOf(PANEL_H, ceil(h * cover).toInt()))
        }
        val c = coverCrop(src.width, src.height, PANEL_W, PANEL_H)
        val out = Bitmap.createBitmap(PANEL_W, PANEL_H, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            // Transparent source pixels are drawn over this white.
            drawColor(Color.WHITE)
            drawBitmap(
                src,
                Rect(c.left, c.top, c.right, c.bottom),
                Rect(0, 0, PANEL_W, PANEL_H),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
        }
        src.recycle()
        val g = grey(out)
        out.recycle()
        writeAtomically(poweredOffFile(ctx), pgm(PANEL_W, PANEL_H, g))
    }.isSuccess

    /**
     * delete returns false when the file is absent; that is ignored.
     */
    fun clearWallpaper(ctx: Context) { wallpaperFile(ctx).delete() }
    fun clearPoweredOff(ctx: Context) { poweredOffFile(ctx).delete() }

    /** The saved lock-screen picture, or null when none is set or it fails to decode. */
    fun wallpaperBitmap(ctx: Context): Bitmap? {
        val f = wallpaperFile(ctx)
        // decodeFile returns null rather than throwing for undecodable data.
        return if (f.exists()) runCatching { BitmapFactory.decodeFile(f.path) }.getOrNull() else null
    }

    /** The saved power-off art: null when absent, unreadable or not a valid P5. */
    fun poweredOffBitmap(ctx: Context): Bitmap? {
        val f = poweredOffFile(ctx)
        if (!f.exists()) return null
        val pgm = runCatching { f.readBytes() }.getOrNull() ?: return null
        val (w, h, px) = readPgm(pgm) ?: return null
        // Each grey byte becomes an opaque pixel with equal R, G and B.
        return Bitmap.createBitmap(
            IntArray(w * h) { val v = px[it].toInt() and 255; (0xFF shl 24) or (v shl 16) or (v shl 8) or v },
            w, h, Bitmap.Config.ARGB_8888,
        )
    }

    /**
     * Whether the power-off image is shown inverted, as a pure function of (the artwork
     * follows the active UI style, that style's night colour, the style's light flag).
     */
    fun offInverted(follow: Boolean, night: Boolean, light: Boolean) = follow && night == light
}
