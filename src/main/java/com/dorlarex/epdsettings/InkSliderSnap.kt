package com.dorlarex.epdsettings

import kotlin.math.roundToInt

/** [raw] snapped to the nearest of the slider's values: [steps] between the ends of [range], whose
 *  width is [span]; with no steps only kept in range. */
fun inkSliderSnap(range: ClosedFloatingPointRange<Float>, steps: Int, span: Float, raw: Float): Float {
    if (steps <= 0) return raw.coerceIn(range)
    val step = span / (steps + 1)
    return (range.start + ((raw - range.start) / step).roundToInt() * step).coerceIn(range)
}
