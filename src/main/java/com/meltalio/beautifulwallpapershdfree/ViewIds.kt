/*
 * Gathers, under one object, the R.id values of the views that the activities and tests look up.
 * Each val copies the id of the same name and holds no state of its own.
 */
package com.meltalio.beautifulwallpapershdfree

/**
 * The view ids the activities look up, each the R.id of that name.
 */
object ViewIds {
    val progressBar = R.id.progressBar
    val splashAnimation = R.id.splashAnimation
    val loadingOverlay = R.id.loadingOverlay
    val imgMenu = R.id.imgMenu
    val toolbar = R.id.toolbar
    val adPlaceholder = R.id.adPlaceholder
    val recyclerView = R.id.recyclerView
    val imgPreview = R.id.imgPreview
    val layoutLoading = R.id.layoutLoading
    val btnSave = R.id.btnSave
    val btnReset = R.id.btnReset
    val seekBarHue = R.id.seekBarHue
    val seekBarSaturation = R.id.seekBarSaturation
    val btnContacts = R.id.btnContacts
    val btnWallpaper = R.id.btnWallpaper
    val entire = R.id.entire
    val fit = R.id.fit
    val scroll = R.id.scroll
    val loadingLayout = R.id.loadingLayout
    val cropImageView = R.id.cropImageView
}
