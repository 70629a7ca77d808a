/*
 * Lays out a panel's controls as ruled boxes and lets the user remove, add and reorder them by
 * touch. place turns the keys that describe can resolve into slots, grouped by PanelLayout into
 * full-width rows and tile grids, and places the `+` box below them. onMeasure uses the height
 * place returns, and onDraw reads the slots it stored. onTouchEvent picks a badge, the add box or
 * a control on down; a still hold runs lift to start a drag, moves update target through
 * PanelLayout.dropIndex, and up or cancel finish through endDrag. dragKey, ownIndex and target are
 * shared by the touch code, barBox and onDraw, and are null or -1 whenever no drag is active.
 */
package com.dorlarex.epdsettings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The edit canvas: the panel's controls laid out as ruled boxes, followed by a
 * ruled `+ Add` box. Each control carries a remove badge in its corner.
 *
 * Tap and drag are kept apart by a hold: press a control and hold, and it can be
 * dragged to a new place. A tap on a badge removes its control; a tap on the `+`
 * box asks for a new one.
 */
class PanelEditView(context: Context, private val describe: (String) -> Item?) : View(context) {

    /**
     * Says how a key is drawn: its label, an optional icon, and whether the icon is tinted with
     * ink (true) or keeps its own colours (false).
     */
    class Item(val title: String, val icon: Drawable?, val tint: Boolean)

    /**
     * The view never changes keys itself, so a remove, add or move shows only once keys is set
     * again.
     */
    interface Listener {
        fun onRemove(key: String)
        fun onAdd()
        /**
         * index is the target from PanelLayout.dropIndex, sent only when it differs from the
         * control's own index.
         */
        fun onMove(key: String, index: Int)
        /** True while a control is being dragged; false once it lands. */
        fun onDrag(active: Boolean)
    }

    var listener: Listener? = null

    /** The order of the controls; keys without an item are not drawn. */
    var keys = listOf<String>()
        set(v) { field = v; slots = emptyList(); requestLayout(); invalidate() }

    /** Stroke and text colour, and background colour. */
    var ink = Color.BLACK; var paper = Color.WHITE

    private val dens = resources.displayMetrics.density
    private fun dp(v: Float) = v * dens
    /**
     * At density 2.625, px(1.5f) rounds 3.94 to 4.
     */
    private fun px(v: Float) = Math.round(v * dens).toFloat() // hairlines on whole pixels

    /**
     * Filled by place and emptied by the keys setter, so onDraw can tell it must be rebuilt.
     */
    private var slots = listOf<PanelLayout.Slot>()
    private val addBox = RectF()
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }
    private val dash = DashPathEffect(floatArrayOf(px(6f), px(5f)), 0f)
    /**
     * One scratch rectangle serves every outline, so onDraw allocates none for them.
     */
    private val r = RectF()

    /**
     * Returns the total height the view needs. At density 2, pad is 8, gap 16 and the first block
     * starts at 32; a row block then spans 32 to 144, and the next block starts at 160.
     */
    private fun place(width: Int): Float {
        val pad = px(GAP / 2); val gap = px(GAP); val rowH = px(ROW_H)
        val tileH = px(TILE_H); val w = width - 2 * pad
        var top = px(GAP * 2)
        val out = mutableListOf<PanelLayout.Slot>()
        // Keys that describe cannot resolve are dropped before grouping, so they take no space.
        for (block in PanelLayout.blocks(keys.filter { describe(it) != null })) {
            if (PanelLayout.isRow(block.first())) {
                // A row block yields one full-width slot, built from the block's first key.
                out += PanelLayout.Slot(block.first(), pad, top, width - pad, top + rowH, true)
                top += rowH
            } else {
                // Tile i starts gap/2 inside its cell and is cell minus gap wide, so neighbours
                // sit one gap apart; with pad 8, gap 16 and a cell of 266, tile 1 spans 282 to
                // 532.
                val cell = w / PanelLayout.COLUMNS
                block.forEachIndexed { i, k ->
                    val l = pad + i * cell + gap / 2
                    out += PanelLayout.Slot(k, Math.round(l).toFloat(), top,
                            Math.round(l + cell - gap).toFloat(), top + tileH, false)
                }
                top += tileH
            }
            top += gap
        }
        slots = out
        // The `+` box sits 6dp below the last block's trailing gap; the returned height adds two
        // gaps beneath it.
        addBox.set(pad, top + px(6f), width - pad, top + px(6f) + px(ADD_H))
        return addBox.bottom + px(GAP * 2)
    }

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val w = MeasureSpec.getSize(wSpec)
        // Takes the offered size whatever its mode, and asks for exactly the height place needs.
        setMeasuredDimension(w, place(w).toInt())
    }

    override fun onDraw(c: Canvas) {
        // The keys setter clears slots and only requests a layout, so a draw that comes before the
        // next measure lays out here with the current width.
        if (slots.isEmpty() && keys.isNotEmpty()) place(width)
        c.drawColor(paper)
        val hair = px(1.5f)

        for (s in slots) {
            val item = describe(s.key) ?: continue
            val dragging = dragKey == s.key

            // The dragged control keeps a dashed outline at its old place.
            r.set(s.l, s.t, s.r, s.b); r.inset(hair / 2, hair / 2)
            // The outline was inset by half its width so the stroke stays inside the slot.
            line.color = ink; line.strokeWidth = hair
            if (dragging) line.pathEffect = dash
            c.drawRoundRect(r, px(8f), px(8f), line)
            // Reset so later outlines and the `+` box draw solid.
            line.pathEffect = null

            if (!dragging) drawFace(c, s, item)

            // Badges are hidden while any control is being dragged.
            if (dragKey == null) drawBadge(c, s)
        }

        // The `+` box, sized and ruled like the controls.
        r.set(addBox); r.inset(hair / 2, hair / 2)
        line.color = ink; line.strokeWidth = hair
        c.drawRoundRect(r, px(8f), px(8f), line)
        text.color = ink; text.textSize = dp(16f)
        // ascent is negative, so subtracting half of ascent plus descent centres the glyphs
        // vertically on the box.
        c.drawText("+  Add", addBox.centerX(), addBox.centerY() - (text.ascent() + text.descent()) / 2, text)

        // Drawn last so the drop bar lies over the outlines.
        drawBar(c)
    }

    private fun drawFace(c: Canvas, s: PanelLayout.Slot, item: Item) {
        val icon = px(24f)
        text.color = ink
        if (s.row) {
            val ix = s.l + px(40f)
            // mutate keeps the tint from reaching other users of the drawable's shared state; the
            // tint is cleared when unwanted so one set earlier does not linger.
            item.icon?.mutate()?.let { d ->
                d.setBounds(ix.toInt(), (s.t + (s.b - s.t - icon) / 2).toInt(),
                        (ix + icon).toInt(), (s.t + (s.b - s.t + icon) / 2).toInt())
                if (item.tint) d.setTint(ink) else d.setTintList(null)
                d.draw(c)
            }
            // Rows left-align their label; the shared paint goes back to centred afterwards
            // because tiles and the `+` box draw centred.
            text.textAlign = Paint.Align.LEFT; text.textSize = dp(15f)
            // The label gets the width right of the icon, less a 24px margin, and is cut with an
            // ellipsis to fit.
            val w = s.r - ix - icon - px(24f)
            val label = TextUtils.ellipsize(item.title, text, w,
                    TextUtils.TruncateAt.END).toString()
            c.drawText(label, ix + icon + px(14f), (s.t + s.b) / 2f - (text.ascent() + text.descent()) / 2, text)
            text.textAlign = Paint.Align.CENTER
        } else {
            val cx = (s.l + s.r) / 2
            item.icon?.mutate()?.let { d ->
                d.setBounds((cx - icon / 2).toInt(), (s.t + px(12f)).toInt(),
                        (cx + icon / 2).toInt(), (s.t + px(12f) + icon).toInt())
                if (item.tint) d.setTint(ink) else d.setTintList(null)
                d.draw(c)
            }
            text.textSize = dp(12f)
            val label = TextUtils.ellipsize(item.title, text, s.r - s.l - px(8f),
                    TextUtils.TruncateAt.END).toString()
            c.drawText(label, cx, s.t + px(12f) + icon + px(18f), text)
        }
    }

    /** Centre of the remove badge in a control's top-left corner. */
    private fun badgeCenter(s: PanelLayout.Slot) = s.l + px(10f) to s.t + px(10f)

    /**
     * Draws an ink disc BADGE across with a paper bar through its middle, as a minus sign.
     */
    private fun drawBadge(c: Canvas, s: PanelLayout.Slot) {
        val (cx, cy) = badgeCenter(s)
        val rr = px(BADGE / 2)
        fill.color = ink; c.drawCircle(cx, cy, rr, fill)
        fill.color = paper; val arm = rr * .5f
        c.drawRect(cx - arm, cy - px(1.25f), cx + arm, cy + px(1.25f), fill)
    }

    /** Where the dragged control would land — the drop line between the others. */
    private fun barBox(): RectF? {
        val key = dragKey ?: return null
        if (target == ownIndex) return null // it would land exactly where it is
        val others = slots.filter { it.key != key }
        if (others.isEmpty()) return null
        val th = px(4f)
        // target indexes the controls without the dragged one; a target past their end falls back
        // to the last, with the bar after it.
        val rest = others.getOrNull(target)
        val s = rest ?: others.last()
        // Rows stack, so their bar is horizontal, in the gap above the target or below the last;
        // tiles get a vertical bar in the gap left or right.
        return if (s.row) {
            val y = if (rest != null) s.t - px(GAP) / 2 else s.b + px(GAP) / 2
            RectF(s.l, y - th / 2, s.r, y + th / 2)
        } else {
            val x = if (rest != null) s.l - px(GAP) / 2 else s.r + px(GAP) / 2
            RectF(x - th / 2, s.t, x + th / 2, s.b)
        }
    }

    private fun drawBar(c: Canvas) {
        val b = barBox() ?: return
        fill.color = ink
        c.drawRoundRect(b, px(2f), px(2f), fill)
    }

    /**
     * Edges are half-open, so a point on a shared edge hits one slot only.
     */
    private fun slotAt(x: Float, y: Float) = slots.firstOrNull {
        x >= it.l && x < it.r && y >= it.t && y < it.b
    }

    // ---- hold-to-edit ----

    private var pressed: PanelLayout.Slot? = null
    /**
     * Kept apart from pressed, so a press on a badge or the `+` box never starts a hold.
     */
    private var pressedBadge: PanelLayout.Slot? = null
    private var pressedAdd = false
    private var dragKey: String? = null
    private var downX = 0f; private var downY = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    /** Entered when a control is held: from here a drag moves it. */
    private val lift = Runnable {
        // Does nothing if the press was cleared; target starts at ownIndex, so no bar shows until
        // the finger moves elsewhere.
        pressed?.let {
            dragKey = it.key
            ownIndex = slots.indexOfFirst { s -> s.key == it.key }
            target = ownIndex
            // Keeps a scrolling parent from taking over once the drag has begun.
            parent?.requestDisallowInterceptTouchEvent(true)
            listener?.onDrag(true)
            invalidate()
        }
    }

    private var target = -1
    private var ownIndex = -1

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y
                // Badges are tested first, with a hit circle BADGE_HIT across, twice the drawn
                // one, so a press near a corner removes rather than drags.
                pressedBadge = slots.firstOrNull {
                    val (cx, cy) = badgeCenter(it)
                    hypot(e.x - cx, e.y - cy) <= px(BADGE_HIT / 2)
                }
                pressedAdd = pressedBadge == null && addBox.contains(e.x, e.y)
                pressed = if (pressedBadge != null || pressedAdd) null else slotAt(e.x, e.y)
                // Holding has to be still; moving past the slop cancels the hold.
                pressed?.let { postDelayed(lift, HOLD_MS) }
                // Claiming the down is what makes the move and up events arrive.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val key = dragKey
                if (key != null) {
                    // The old bar box is read before target changes and the new one after, so only
                    // those two small areas repaint.
                    val i = PanelLayout.dropIndex(slots, key, e.x, e.y)
                    if (i != target) {
                        val old = barBox()
                        target = i
                        old?.let(::invalidateBox)
                        barBox()?.let(::invalidateBox)
                    }
                } else if (abs(e.x - downX) > slop || abs(e.y - downY) > slop) {
                    removeCallbacks(lift) // it scrolled — never becomes a drag
                    // Clearing the taps too means a finger that slid lifts without removing or
                    // adding.
                    pressed = null; pressedBadge = null; pressedAdd = false
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                // A hold that has not fired yet is dropped, so a quick tap never becomes a drag.
                removeCallbacks(lift)
                val key = dragKey
                if (key != null) {
                    // Read before endDrag resets them to -1; the listener hears onDrag(false)
                    // before onMove.
                    val to = target
                    val from = ownIndex
                    endDrag()
                    if (to != from) listener?.onMove(key, to) // back to its own place moves nothing
                } else when {
                    // A tap: remove from the badge, or add from the `+` box.
                    pressedBadge != null -> listener?.onRemove(pressedBadge!!.key)
                    pressedAdd -> listener?.onAdd()
                }
                pressed = null; pressedBadge = null; pressedAdd = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(lift)
                // A cancelled drag reports no move, only onDrag(false).
                if (dragKey != null) endDrag()
                pressed = null; pressedBadge = null; pressedAdd = false
                return true
            }
        }
        // Other actions are claimed and ignored.
        return true
    }

    private fun endDrag() {
        dragKey = null; target = -1; ownIndex = -1
        parent?.requestDisallowInterceptTouchEvent(false)
        listener?.onDrag(false)
        invalidate()
    }

    private fun invalidateBox(r: RectF) {
        // The area is widened by half a gap to cover the bar's antialiased edges and the
        // truncation to whole pixels.
        val p = px(GAP / 2).toInt()
        invalidate(r.left.toInt() - p, r.top.toInt() - p, r.right.toInt() + p, r.bottom.toInt() + p)
    }

    override fun onDetachedFromWindow() {
        // Leaving the window mid-hold or mid-drag drops the pending lift and reports
        // onDrag(false), so the listener is not left in drag mode.
        removeCallbacks(lift)
        if (dragKey != null) endDrag()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Sizes are in dp and pass through px; HOLD_MS is how long a press must stay still before
         * lift runs.
         */
        const val ROW_H = 56f; const val TILE_H = 70f; const val GAP = 8f
        const val BADGE = 22f; const val BADGE_HIT = 44f; const val ADD_H = 52f
        const val HOLD_MS = 300L
    }
}
