/*
 * Builds one ColorMatrixColorFilter that first scales saturation and then rotates hue. postConcat
 * makes the rotation act on the already saturated colour.
 */
package com.meltalio.beautifulwallpapershdfree.ads

import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import kotlin.math.cos
import kotlin.math.sin

object ColorFilterProvider {

    /**
     * saturation shifts the saturation (-100 grey .. 0 unchanged .. 100 doubled) and hue rotates
     * the hue by that many degrees (-180..180), around the luminance axis.
     */
    fun getColorFilter(saturation: Int, hue: Int): ColorFilter {
        val matrix = ColorMatrix()
        matrix.setSaturation(1f + saturation / 100f)
        val angle = Math.toRadians(hue.toDouble())
        val c = cos(angle).toFloat()
        val s = sin(angle).toFloat()
        // These weights sum to 1, and every row of the rotation below also sums to 1, so a grey
        // pixel keeps its value at any angle. At hue 0, c is 1 and s is 0, and the matrix reduces
        // to the identity: for example r + (1 - r) = 1 and g - g = 0.
        val r = 0.213f
        val g = 0.715f
        val b = 0.072f
        matrix.postConcat(ColorMatrix(floatArrayOf(
            r + c * (1 - r) - s * r, g - c * g - s * g, b - c * b + s * (1 - b), 0f, 0f,
            r - c * r + s * 0.143f, g + c * (1 - g) + s * 0.140f, b - c * b - s * 0.283f, 0f, 0f,
            r - c * r - s * (1 - r), g - c * g + s * g, b + c * (1 - b) + s * b, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )))
        return ColorMatrixColorFilter(matrix)
    }
}
