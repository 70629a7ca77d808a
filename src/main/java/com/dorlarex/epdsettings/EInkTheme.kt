/*
 * Builds a Material 3 light scheme from Ink's foreground and background and a grey passed through
 * Ink.of, so each role listed is one of these three colours, then wraps the content in that
 * scheme.
 */
package com.dorlarex.epdsettings

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** Black on white by day, inverted at night (Ink), for every text and control. */
@Composable
fun EInkTheme(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    val fg = Color(Ink.fg(ctx)); val bg = Color(Ink.bg(ctx)); val grey = Color(Ink.of(ctx, 0xFFBBBBBB.toInt()))
    val colors = lightColorScheme(
        primary = fg, onPrimary = bg, primaryContainer = bg, onPrimaryContainer = fg,
        secondary = fg, onSecondary = bg, secondaryContainer = grey, onSecondaryContainer = fg,
        background = bg, onBackground = fg, surface = bg, onSurface = fg, surfaceVariant = bg,
        onSurfaceVariant = fg, surfaceContainerHighest = bg, outline = fg, outlineVariant = grey,
    )
    // LocalContentColor is set to fg too, so text and icons drawn outside any Material surface
    // also get the foreground.
    MaterialTheme(colorScheme = colors) { CompositionLocalProvider(LocalContentColor provides fg, content = content) }
}
