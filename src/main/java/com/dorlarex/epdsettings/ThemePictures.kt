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

    /** Whether the picture is light on the whole: its mean luma, over a 16x16 grid of samples. */
    fun light(b: Bitmap): Boolean {
        var sum = 0L
        for (i in 0 until 16) for (j in 0 until 16) {
            val c = b.getPixel(i * (b.width - 1) / 15, j * (b.height - 1) / 15)
            sum += (((c shr 16) and 255) * 299 + ((c shr 8) and 255) * 587 + (c and 255) * 114) / 1000
        }
        return sum / 256 >= 128
    }

    /** The wallpaper and sleep pictures, following the pics_theme setting. */
    fun inverted(ctx: Context, light: Boolean) =
        UserPictures.offInverted(ConfigStore.load(ctx).picturesFollowTheme, Ink.night(ctx), light)

    /** The powered-off picture, following the off_pics_theme setting. */
    fun offInverted(ctx: Context, light: Boolean) =
        UserPictures.offInverted(ConfigStore.load(ctx).offPicturesFollowTheme, Ink.night(ctx), light)
}
