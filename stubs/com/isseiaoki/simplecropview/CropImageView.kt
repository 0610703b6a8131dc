/*
 * Stand-in for SimpleCropView's CropImageView (not served here): an ImageView whose croppedBitmap
 * cuts the frame its crop mode sets out of the bitmap it shows, centred: the whole image for
 * FIT_IMAGE, a square for SQUARE, the custom ratio's frame after setCustomRatio. It draws no
 * frame or handles, so the handle and minimum-size settings change nothing. Only the members
 * OptionActivity calls.
 */
package com.isseiaoki.simplecropview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView

class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    enum class CropMode { FIT_IMAGE, SQUARE }

    enum class ShowMode { SHOW_ALWAYS, NOT_SHOW }

    /** Frame ratio width:height; 0:0 means the image's own ratio. */
    private var ratioX = 0
    private var ratioY = 0
    private var frameScale = 1f

    fun setInitialFrameScale(scale: Float) {
        frameScale = scale
    }

    fun setHandleShowMode(mode: ShowMode) {}

    fun setMinFrameSizeInDp(minDp: Int) {}

    fun setCropEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun setCropMode(mode: CropMode) {
        ratioX = if (mode == CropMode.SQUARE) 1 else 0
        ratioY = ratioX
    }

    fun setCustomRatio(ratioX: Int, ratioY: Int) {
        this.ratioX = ratioX
        this.ratioY = ratioY
    }

    val croppedBitmap: Bitmap?
        get() {
            val source = (drawable as? BitmapDrawable)?.bitmap ?: return null
            var width = source.width.toFloat()
            var height = source.height.toFloat()
            if (ratioX > 0 && ratioY > 0) {
                if (width * ratioY > height * ratioX) width = height * ratioX / ratioY
                else height = width * ratioY / ratioX
            }
            val frameWidth = (width * frameScale).toInt().coerceAtLeast(1)
            val frameHeight = (height * frameScale).toInt().coerceAtLeast(1)
            return Bitmap.createBitmap(source, (source.width - frameWidth) / 2,
                (source.height - frameHeight) / 2, frameWidth, frameHeight)
        }
}
