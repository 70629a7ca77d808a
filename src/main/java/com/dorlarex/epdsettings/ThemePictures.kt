package com.dorlarex.epdsettings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter

/** Whether a picture is shown inverted: pictures that follow the theme are inverted when their
 *  lightness goes against it (a light picture at night, a dark one by day). */
object ThemePictures {
    /** Inverts each colour channel and keeps alpha. */
    val invert = ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
        -1f, 0f, 0f, 0f, 255f,
        0f, -1f, 0f, 0f, 255f,
        0f, 0f, -1f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f,
    )))

    /** Whether the picture is light on the whole: the mean luma of it shrunk to 16x16. */
    fun light(b: Bitmap): Boolean =
        UserPictures.grey(Bitmap.createScaledBitmap(b, 16, 16, true)).sumOf { it.toInt() and 255 } / 256 >= 128

    /** The wallpaper and sleep pictures, following the pics_theme setting. */
    fun inverted(ctx: Context, light: Boolean) =
        UserPictures.offInverted(ConfigStore.load(ctx).picturesFollowTheme, Ink.night(ctx), light)

    /** The powered-off picture, following the off_pics_theme setting. */
    fun offInverted(ctx: Context, light: Boolean) =
        UserPictures.offInverted(ConfigStore.load(ctx).offPicturesFollowTheme, Ink.night(ctx), light)
}
