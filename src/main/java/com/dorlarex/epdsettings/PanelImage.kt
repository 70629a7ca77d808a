package com.dorlarex.epdsettings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/**
 * A picture of the panel, drawn centred and scaled to fit, on white (or black when
 * inverted) when there is nothing to show.
 */
class PanelImage(ctx: Context) : View(ctx) {
    var bitmap: Bitmap? = null
        set(v) { field = v; invalidate() }
    var inverted = false
        set(v) { field = v; invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    override fun onDraw(c: Canvas) {
        c.drawColor(if (inverted) Color.BLACK else Color.WHITE)
        // The filter is set on each draw, so clearing inverted also clears it.
        paint.colorFilter = if (inverted) ThemePictures.invert else null
        val b = bitmap ?: return
        // Counter the display's rotation; at quarter turns width and height swap.
        val rot = display?.rotation ?: 0
        val vw = width.toFloat(); val vh = height.toFloat()
        val swap = rot % 2 == 1
        val aw = if (swap) vh else vw; val ah = if (swap) vw else vh
        // Fit inside the frame turned to match the content. Example: a 1000×600 view at rotation 1
        // gives 600 wide by 1000 high, so a 600×1000 bitmap draws at scale 1.
        val s = min(aw / b.width, ah / b.height)
        c.save()
        c.translate(vw / 2, vh / 2)
        c.rotate(90f * -rot) // content turns one way as the frame turns the other
        c.scale(s, s)
        // The canvas origin is now the view's centre, so the bitmap is offset by half its size.
        c.drawBitmap(b, -b.width / 2f, -b.height / 2f, paint)
        c.restore()
    }
}
