/*
 * Header listener for ImageDecoder that marks every decode it is passed to as producing a mutable
 * bitmap.
 */
package com.meltalio.beautifulwallpapershdfree

import android.graphics.ImageDecoder

object MutableDecodeListener :
    ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo,
        source: ImageDecoder.Source
    ) {
        decoder.setMutableRequired(true)
    }
}
