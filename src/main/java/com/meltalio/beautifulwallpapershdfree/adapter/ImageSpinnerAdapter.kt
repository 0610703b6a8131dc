/*
 * Spinner adapter whose entries are drawable resource ids shown as images, with separate layouts
 * for the closed spinner and for its drop-down rows. Both getView and getDropDownView inflate a
 * fresh row and find its spinnerImage view. They use the enabled image when isEnabled is true for
 * the position. Otherwise they use the disabled image if that array was given, and fall back to
 * the enabled one if it was not.
 */
package com.meltalio.beautifulwallpapershdfree.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.meltalio.beautifulwallpapershdfree.R

class ImageSpinnerAdapter:  ArrayAdapter<Int> {

    private var _itemLayout: Int
    private var _dropDownLayout: Int
    private var _enabledImages: Array<Int>
    /**
     * Optional; when present it is indexed by the same positions as _enabledImages, so it needs an
     * entry for each position that can be disabled.
     */
    private var _disabledImages: Array<Int>?

    constructor(context: Context, itemLayout:Int,dropDownLayout:Int, enabledImages:Array<Int>, disabledImages: Array<Int>?) : super(context, itemLayout, enabledImages) {
        _itemLayout = itemLayout
        _dropDownLayout = dropDownLayout
        _enabledImages = enabledImages
        _disabledImages = disabledImages
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is not reused: each call inflates a new row with no parent.
        val view: View = LayoutInflater.from(context).inflate(_dropDownLayout, null)
        val lImageView = view.findViewById<ImageView>(R.id.spinnerImage)
        if(isEnabled(position)) {
            lImageView.setImageResource(_enabledImages[position])
        }else{
            if(_disabledImages!=null) {
                lImageView.setImageResource(_disabledImages!![position])
            }else{
                lImageView.setImageResource(_enabledImages[position])
            }
        }
        return view
    }

    /**
     * Same image choice as getDropDownView, but with the layout shown in the closed spinner.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = LayoutInflater.from(context).inflate(_itemLayout, null)
        val lImageView = view.findViewById<ImageView>(R.id.spinnerImage)
        if(isEnabled(position)) {
            lImageView.setImageResource(_enabledImages[position])
        }else{
            if(_disabledImages!=null) {
                lImageView.setImageResource(_disabledImages!![position])
            } else{
                lImageView.setImageResource(_enabledImages[position])
            }
        }

        return view;
    }
}
