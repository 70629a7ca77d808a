package com.dorlarex.epdsettings

import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Debounced commit for the light slider: wait 150 ms, then report [v] rounded to an int. */
suspend fun debounceLightSlider(onChange: (Int) -> Unit, v: Float) { delay(150); onChange(v.roundToInt()) }
