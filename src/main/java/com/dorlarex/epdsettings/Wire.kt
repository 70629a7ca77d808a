package com.dorlarex.epdsettings

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// A wire-frame shape projected in perspective and drawn as outlines.
//
// Drawing order: the far face with a thin stroke, then the ribs joining the
// two faces, then the near face with a thicker stroke.
class Wire(
    val size: Float, val cx: Float, val cy: Float,
    val f: Double, val depth: Double,
    val yaw: Double, val pitch: Double,
    val loops: List<FloatArray>,   // x,y pairs in the plane z = ±depth/2, closed
    val ribs: FloatArray,          // x,y pairs, each joining the back face to the front face
) {
    private val path = Path()

    fun draw(c: Canvas, p: Paint, yawDeg: Double) {
        val ry = cos(Math.toRadians(yawDeg)); val sy = sin(Math.toRadians(yawDeg))
        val rx = cos(Math.toRadians(pitch));  val sx = sin(Math.toRadians(pitch))
        val q = FloatArray(2)
        p.strokeWidth = 2.5f
        drawFace(q, c, p, ry, sy, rx, sx, -depth / 2)
        for (i in ribs.indices step 2) {
            project(ry, sy, rx, sx, q, ribs[i], ribs[i + 1], -depth / 2)
            // Keep the back end before the second call overwrites q.
            val x0 = q[0]; val y0 = q[1]
            project(ry, sy, rx, sx, q, ribs[i], ribs[i + 1], depth / 2)
            c.drawLine(x0, y0, q[0], q[1], p)
        }
        // Leaves the caller's paint at stroke width 5.
        p.strokeWidth = 5f
        drawFace(q, c, p, ry, sy, rx, sx, depth / 2)
    }

    private fun project(ry: Double, sy: Double, rx: Double, sx: Double,
                        out: FloatArray, x: Float, y: Float, z: Double) {
        // Rotates about the vertical axis by yaw, then about the horizontal axis by pitch.
        val x1 = x * ry + z * sy
        val z1 = -x * sy + z * ry
        val y1 = y * rx - z1 * sx
        val z2 = y * sx + z1 * rx
        // Perspective scale: a point rotated toward the viewer (larger z2) grows, e.g. f = 4, z2 =
        // 1 gives s = 4/3. z2 must stay below f, because at z2 = f the divisor is zero.
        val s = f / (f - z2)
        out[0] = (cx + x1 * s).toFloat()
        out[1] = (cy + y1 * s).toFloat()
    }

    private fun drawFace(q: FloatArray, c: Canvas, p: Paint,
                         ry: Double, sy: Double, rx: Double, sx: Double, z: Double) {
        for (loop in loops) {
            // rewind clears the shared path for reuse, so no Path is allocated per loop or frame.
            path.rewind()
            var i = 0
            // Needs an even-length array, since an odd length reads past the end.
            while (i < loop.size) {
                project(ry, sy, rx, sx, q, loop[i], loop[i + 1], z)
                if (i == 0) path.moveTo(q[0], q[1]) else path.lineTo(q[0], q[1])
                i += 2
            }
            path.close()
            c.drawPath(path, p)
        }
    }

    // Bounding box of the projected loops over a full turn in 10° steps,
    // at both faces.
    fun bounds(): RectF {
        // Starts inverted, and it stays so if the loops hold no points.
        val b = RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)
        val rx = cos(Math.toRadians(pitch)); val sx = sin(Math.toRadians(pitch))
        // Uses the stored yaw as the start angle, not the yawDeg passed to draw.
        for (s in 0 until 36) {
            val ry = cos(Math.toRadians(yaw + s * 10.0))
            val sy = sin(Math.toRadians(yaw + s * 10.0))
            for (z in doubleArrayOf(-depth / 2, depth / 2))
                for (loop in loops) {
                    var i = 0
                    while (i < loop.size) {
                        // Repeats the maths of project inline. Both must change together or the
                        // box will not match the drawing.
                        val x1 = loop[i] * ry + z * sy
                        val z1 = -loop[i] * sy + z * ry
                        val y1 = loop[i + 1] * rx - z1 * sx
                        val k = f / (f - (loop[i + 1] * sx + z1 * rx))
                        val px = (cx + x1 * k).toFloat(); val py = (cy + y1 * k).toFloat()
                        // Not RectF.union(x, y), whose else-if sets only left/top on the inverted start.
                        b.left = min(b.left, px); b.right = max(b.right, px)
                        b.top = min(b.top, py); b.bottom = max(b.bottom, py)
                        i += 2
                    }
                }
        }
        return b
    }

    companion object {
        fun read(json: String): Wire {
            val o = JSONObject(json)
            val ja = o.getJSONArray("loops")
            return Wire(
                o.getDouble("size").toFloat(),
                o.getDouble("cx").toFloat(), o.getDouble("cy").toFloat(),
                o.getDouble("f"), o.getDouble("depth"),
                o.getDouble("yaw"), o.getDouble("pitch"),
                List(ja.length()) { arr(ja.getJSONArray(it)) },
                arr(o.getJSONArray("ribs")),
            )
        }

        private fun arr(a: JSONArray) =
            FloatArray(a.length()) { a.getDouble(it).toFloat() }
    }
}
