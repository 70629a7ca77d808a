package com.dorlarex.epdsettings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * The ink slider's tap handler over the track: the tap's horizontal position is mapped onto [range],
 * snapped to the nearest of [steps], stored in [liveState], then reported to [onLive] (if any) and
 * committed via [onChange].
 */
fun inkSliderPointerHandler(
    range: ClosedFloatingPointRange<Float>,
    span: Float,
    onLive: ((Float) -> Unit)?,
    onChange: (Float) -> Unit,
    steps: Int,
    liveState: MutableState<Float>
): PointerInputEventHandler = PointerInputEventHandler {
    // The tap's share of the width scales span from range.start, e.g. range 0..10, span 10, width
    // 200, x 50 gives raw 2.5 before snapping. Both callbacks see the snapped value.
    detectTapGestures(onTap = { pos ->
        val raw = range.start + (pos.x / size.width) * span
        liveState.value = inkSliderSnap(range, steps, span, raw)
        onLive?.invoke(liveState.value); onChange(liveState.value)
    })
}
