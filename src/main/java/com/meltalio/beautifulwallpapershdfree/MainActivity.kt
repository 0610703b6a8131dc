/*
 * Main screen that shows a grid of wallpapers from the view model, mixed with ad slots and extra
 * tiles, and sends taps to the filter screen, to reward dialogs or to the photo flow. LiveData
 * from the view model feeds observeWallpapers, which filters the list, rebuilds wallpaperItems
 * through buildGridItems and then tells the adapter to redraw. Interstitial and rewarded ads are
 * loaded on demand, and their callbacks carry the flow on: closing an interstitial opens
 * BackgroundFilterActivity, and earning a reward starts a storage request. The toolbar spinner
 * switches the observed source between all wallpapers and favorites. While the activity is
 * resumed, download status from DownloadService toggles the loading overlay.
 */
package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltalio.beautifulwallpapershdfree.ads.AppUtils
import com.meltalio.beautifulwallpapershdfree.ads.NativeAdCallback
import com.meltalio.beautifulwallpapershdfree.ads.NativeAdHelper
import com.meltalio.beautifulwallpapershdfree.adapter.ImageSpinnerAdapter
import com.meltalio.beautifulwallpapershdfree.adapter.WallpaperListAdapter
import com.meltalio.beautifulwallpapershdfree.data.Wallpaper
import com.meltalio.beautifulwallpapershdfree.data.WallpapersDB
import com.meltalio.beautifulwallpapershdfree.viewmodels.WallpapersViewModel
import permissions.dispatcher.PermissionRequest
import java.io.File

class MainActivity : SlideMenuActivity(), OnUserEarnedRewardListener, NativeAdCallback {

    private lateinit var context: Context
    /**
     * Wallpaper from the latest tap. setWallpaperAdCallback reads it again when the interstitial
     * closes or fails, so it must be set before the ad is shown.
     */
    private var selectedWallpaper: Wallpaper? = null
    private var adapter: WallpaperListAdapter? = null
    /**
     * Holder of the tapped tile, or null when the safe cast fails, for example when the tile is
     * not laid out.
     */
    private var selectedHolder: WallpaperListAdapter.WallpaperViewHolder? = null
    /**
     * Source that is currently observed. It is kept so the spinner can remove its observers before
     * it observes another source.
     */
    private var wallpapersLiveData: LiveData<List<Wallpaper>>? = null
    /**
     * Preloaded rewarded ad, or null. It is set on load and cleared once shown or failed, so each
     * ad object is shown at most once. It is public so RewardDialogYesListener can read and show
     * it.
     */
    var rewardedAd: RewardedAd? = null
    /**
     * Set to false before a rewarded ad is shown and to true in onUserEarnedReward. The dismiss
     * callback reads it to warn a user who closed the video without earning the reward.
     */
    var rewardGranted: Boolean = false
    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Set to true once an interstitial has shown and never cleared in this class. From then on,
     * grid taps neither load nor show interstitials.
     */
    private var adShowing: Boolean = false
    private lateinit var preferences: SharedPreferences
    private lateinit var wallpapersViewModel: WallpapersViewModel
    private lateinit var spinnerAdapter: ImageSpinnerAdapter
    private var spinner: Spinner? = null
    /**
     * Items behind the grid: wallpapers plus ad, app and add-photo tiles. This list is handed to
     * the adapter, and buildGridItems clears and refills it on each data change.
     */
    private val wallpaperItems = ArrayList<WallpaperListAdapter.ListItem>()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. A cancelled pick gives a null uri and does nothing.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // A fixed cache file name, so each pick overwrites the previous copy.
            val file = File(cacheDir, "tmpImage")
            // openInputStream may return null; then nothing is copied, but the next line still
            // opens the filter screen with the file's URI.
            contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            goToBackgroundFilterActivity(Uri.fromFile(file).toString())
        }
    }

    private val TAG = "MainActivity"
    /**
     * Chooses the reward dialog's text and header and is passed on to the storage request after a
     * reward. Values 2 and 3 come from the two app tiles; any other value, such as 1 for a
     * rewarded wallpaper, shows the bonus text.
     */
    private var dialogType = 1

    /**
     * Posts through runOnUiThread so the overlay changes on the UI thread whatever thread reports
     * the status.
     */
    private val downloadListener = object : DownloadService.StatusListener {
        override fun onStatusChanged(status: MediaState?) {
            runOnUiThread(LoadingVisibilityRunnable(status, this@MainActivity))
        }
    }

    /**
     * Back closes the slide menu when it is open; otherwise it exits through BaseApplication
     * instead of calling super.
     */
    override fun onBackPressed() {
        if (!isMenuOpen()) {
            BaseApplication.exitApp()
        } else {
            closeMenu()

        }
    }

    /**
     * Attached to each loaded rewarded ad. On dismissal it preloads the next ad silently
     * (loading=false) and warns if no reward was earned. If the ad fails to show, it drops the ad
     * so the next Yes starts a fresh load.
     */
    private var rewardAdCallback: FullScreenContentCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            Log.d(TAG, "Reward Ad was dismissed.")
            loadRewardedAd(false)
            if (!rewardGranted) {
                Toast.makeText(this@MainActivity, R.string.complete_video_ad, Toast.LENGTH_LONG).show()
            }
        }

        override fun onAdFailedToShowFullScreenContent(error: AdError) {
            Log.d(TAG, "Reward Ad failed to show.")
            rewardedAd = null
            Toast.makeText(this@MainActivity, R.string.error_msg, Toast.LENGTH_LONG).show()
        }

        override fun onAdShowedFullScreenContent() {
            Log.d(TAG, "Ad showed fullscreen content.")
            // Cleared on show so the same ad object is never shown again; the next one comes from
            // the preload after dismissal.
            rewardedAd = null
        }
    }

    /**
     * With loading=true the call is user-driven: it shows the overlay, then on success hides it
     * and shows the ad at once, or on failure hides it and shows an error toast. With false it
     * only preloads into rewardedAd, with no UI.
     */
    fun loadRewardedAd(loading: Boolean) {
        if (loading) {
            findViewById<ConstraintLayout>(ViewIds.loadingOverlay)?.visibility = View.VISIBLE
        }
        RewardedAd.load(
            this,
            getString(R.string.rewarded_ad_id),
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, adError.message)
                    if (loading) {
                        findViewById<ConstraintLayout>(ViewIds.loadingOverlay)?.visibility =
                            View.GONE
                    }
                    rewardedAd = null
                    if (loading) {
                        Toast.makeText(this@MainActivity, R.string.error_msg, Toast.LENGTH_LONG).show()
                    }
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(TAG, "Rewarded Ad was loaded.")
                    rewardedAd = ad
                    // The callback is attached before any show, so dismissal and failure reach the
                    // handlers above.
                    rewardedAd?.setFullScreenContentCallback(rewardAdCallback)
                    if (loading) {
                        findViewById<ConstraintLayout>(ViewIds.loadingOverlay)?.visibility =
                            View.GONE
                        // The activity is also the reward listener, so onUserEarnedReward runs
                        // when the user earns the reward.
                        rewardedAd?.show(this@MainActivity, this@MainActivity)
                    }
                }
            }
        )
    }

    /**
     * Attached to each loaded interstitial. Whether the ad closes or fails to show, the flow goes
     * on to the filter screen with the wallpaper held in selectedWallpaper.
     */
    private var setWallpaperAdCallback: FullScreenContentCallback =
        object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Clears the shared ad so a dismissed one is not shown again.
                BaseApplication.setInterstitialAd(null)
                Log.d(TAG + " Ads", "Ad was dismissed, we should go to SetWallpaperActivity.")
                goToSetWallpaper(selectedWallpaper, selectedHolder)

            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(TAG + " Ads", "Ad failed to show, we should go to SetWallpaperActivity")
                goToSetWallpaper(selectedWallpaper, selectedHolder)
            }


            override fun onAdShowedFullScreenContent() {
                Log.d(TAG + " Ads", "Ad showed fullscreen content.")
                adShowing = true
            }
        }


    /**
     * Only category 1 wallpapers are allowed to be rewarded in the grid; rewarded wallpapers of
     * other categories are dropped. Example: [A cat 1 rewarded, B cat 2 rewarded, C cat 2 free]
     * becomes [A, C]. A null list is ignored, and the grid keeps its old items.
     */
    private fun observeWallpapers(liveData: LiveData<List<Wallpaper>>?) {
        liveData?.observe(this, Observer { wallpapers ->
            if (wallpapers != null) {
                val filtered = wallpapers.filter { wallpaper ->
                    (wallpaper.categoryIndex == 1 || !wallpaper.isRewarded)
                }
                buildGridItems(filtered)
                adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * The dialog is shown first because its custom layout's views can only be found after show().
     * Yes hands off to RewardDialogYesListener; Not now only dismisses.
     */
    private fun showRewardDialog() {

        val dialog = MaterialAlertDialogBuilder(this, R.style.RoundedMaterialDialog)
            .setView(R.layout.dialog_reward)
            .setCancelable(true)
            .show()

        // The when sets the dialog text and returns the matching header icon, which is applied
        // below.
        val iconRes = when (dialogType) {
            2 -> {
                dialog.findViewById<TextView>(R.id.dialogText)?.setText(R.string.watch_video_ad)
                R.drawable.ic_dialog_header_first_app
            }
            3 -> {
                dialog.findViewById<TextView>(R.id.dialogText)?.setText(R.string.watch_video_ad)
                R.drawable.ic_dialog_header_second_app
            }
            else -> {
                dialog.findViewById<TextView>(R.id.dialogText)?.setText(R.string.bonus_watch_video_ad)
                R.drawable.ic_dialog_header_bonus
            }
        }
        dialog.findViewById<ImageView>(R.id.dialogImage)?.setImageResource(iconRes)
        dialog.findViewById<Button>(R.id.btnYes)?.setOnClickListener(
            RewardDialogYesListener(
                dialog,
                this
            )
        )
        dialog.findViewById<Button>(R.id.btnNotNow)?.setOnClickListener(
            DismissDialogListener(
                dialog
            )
        )
    }

    fun showStoragePermissionDenied() {
        Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show()
    }

    fun showStoragePermissionNeverAskAgain() {
        Toast.makeText(this, R.string.permission_storage_never_ask_again, Toast.LENGTH_SHORT)
            .show()
    }

    fun showPermissionRationale(request: PermissionRequest) {
        AppUtils.showPermissionDialog(R.string.permission_storage_rationale, request, this)
    }

    /**
     * Asks BaseApplication to load the shared interstitial. The result arrives in
     * interstitialLoadCallback, which stores the ad where onCreate and the tap handler read it.
     */
    private fun loadInterstitial() {
        Log.d(TAG + " Ads", "Trying to load Interstitial")
        BaseApplication.loadInterstitialAd(this, interstitialLoadCallback)
    }

    private val interstitialLoadCallback: InterstitialAdLoadCallback =
        object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                Log.d(TAG + " Ads", "Interstitial ad failed to load")
                BaseApplication.setInterstitialAd(null)
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                super.onAdLoaded(ad)
                Log.d(TAG + " Ads", "Interstitial is loaded")
                BaseApplication.setInterstitialAd(ad)
                // Stores the response id as a Crashlytics custom key, so later crash reports carry
                // the id of the loaded ad.
                ad.responseInfo?.responseId?.let { responseId ->
                    FirebaseCrashlytics.getInstance()
                        .setCustomKey("interstitial_ad_response_id", responseId)
                }
                // Attaching setWallpaperAdCallback makes closing this ad open the chosen
                // wallpaper.
                BaseApplication.getInterstitialAd()?.setFullScreenContentCallback(setWallpaperAdCallback)
            }
        }

    /**
     * Ads go at index 4 and every 8 indices after that. The index counts earlier insertions, so
     * each ad follows 7 wallpapers. Example with 20 wallpapers: ads land at 4, 12 and 20 (list
     * size 23), and the loop stops at 28. No ad is added when index equals the size, so 4
     * wallpapers get none.
     */
    private fun buildGridItems(wallpapers: List<Wallpaper>) {
        wallpaperItems.clear()
        wallpaperItems.addAll(wallpapers)
        // Insert an ad item at position 4 and then every 8 positions
        var index = 4
        while (index < wallpaperItems.size) {
            wallpaperItems.add(index, WallpaperListAdapter.AdItem())
            index += 8
        }
        // The !! throws if the view model returns a null count. The first-app tile is added only
        // while category 2 has no wallpapers.
        val firstAppCount = wallpapersViewModel.countByCategory(2)!!
        if (firstAppCount == 0) {
            wallpaperItems.add(WallpaperListAdapter.FirstAppItem())
        }
        val secondAppCount = wallpapersViewModel.countByCategory(3)!!
        if (secondAppCount == 0) {
            wallpaperItems.add(WallpaperListAdapter.SecondAppItem())
        }
        // The add-photo tile always ends the grid, after any app tiles.
        wallpaperItems.add(WallpaperListAdapter.AddPhotoItem())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val imgMenu = findViewById<ImageView>(ViewIds.imgMenu)
        updateMenuIcon(imgMenu)
        preferences =
            getSharedPreferences("$packageName.v2.playerprefs", Context.MODE_MULTI_PROCESS)
        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        context = this
        // Only on a fresh start, not after a recreation, any pending interstitial is shown once
        // and then cleared from BaseApplication.
        if (savedInstanceState == null) {
            BaseApplication.getInterstitialAd()?.show(this)
            BaseApplication.setInterstitialAd(null)
        }
        val adPlaceHolder = findViewById<FrameLayout>(ViewIds.adPlaceholder)
        // Shows the cached native ad at once; onNativeAdLoaded handles an ad that arrives later.
        NativeAdHelper.showNativeAd(this, adPlaceHolder, AdFetcher.getCachedAd())
        wallpapersViewModel = ViewModelProvider(this).get(WallpapersViewModel::class.java)
        wallpapersLiveData = wallpapersViewModel.observeAll()
        observeWallpapers(wallpapersLiveData)
        imgMenu.setOnClickListener {
            if (!isMenuOpen()) {
                openMenu(R.id.menuContainer, imgMenu)
            } else {
                closeMenu()
            }
        }
        val isTablet = resources.getBoolean(R.bool.isTablet)
        // Tablets get two columns, phones one.
        val spans = if (isTablet) 2 else 1
        val recyclerView = findViewById<RecyclerView>(ViewIds.recyclerView)
        val layoutManager =
            GridLayoutManager(context, spans).apply { setItemPrefetchEnabled(true); setInitialPrefetchItemCount(10) }

        recyclerView.setLayoutManager(layoutManager)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics?.setCurrentScreen(this, "Main Activity", null)

        // Half the screen height is passed as the adapter's width argument, so tile size follows
        // the screen height.
        val itemHeight = AppUtils.getScreenHeight(this) / 2

        adapter = WallpaperListAdapter(
            ctx = this,
            itemList = wallpaperItems,
            width = itemHeight,
            itemListener = object : WallpaperListAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    // An interstitial is requested on every tap until one has been shown.
                    if (!adShowing) {
                        loadInterstitial()
                    }
                    val item = adapter?.getItem(position)
                    if (item is Wallpaper) {
                        selectedWallpaper = item
                        // Rewarded wallpapers open the reward dialog with type 1 instead of the
                        // filter screen.
                        if (selectedWallpaper?.isRewarded == true) {
                            dialogType = 1
                            showRewardDialog()
                        } else {
                            selectedHolder = recyclerView.findViewHolderForAdapterPosition(position) as? WallpaperListAdapter.WallpaperViewHolder
                            // Each tap on a non-rewarded wallpaper raises the shared load count.
                            // From the second tap on, a ready interstitial is shown and its
                            // dismiss callback opens the wallpaper; otherwise the wallpaper opens
                            // at once. Example: first tap gives count 1 and opens directly; second
                            // tap gives count 2 and shows an ad if one is loaded.
                            BaseApplication.setLoadCount(BaseApplication.getLoadCount() + 1)
                            if (BaseApplication.getLoadCount() >= 2 && !adShowing && BaseApplication.getInterstitialAd() != null) {
                                BaseApplication.getInterstitialAd()?.show(this@MainActivity)
                            } else {
                                goToSetWallpaper(selectedWallpaper, selectedHolder)
                            }
                        }
                    } else if (item is WallpaperListAdapter.FirstAppItem) {
                        dialogType = 2
                        showRewardDialog()
                    } else if (item is WallpaperListAdapter.SecondAppItem) {
                        dialogType = 3
                        showRewardDialog()
                    } else if (item is WallpaperListAdapter.AddPhotoItem) {
                        requestWallpaperPermission()
                    }
                }
            }
        )

        recyclerView.setAdapter(adapter)
    }

    /**
     * Launches the content picker for any image type; the result arrives in imagePicker.
     */
    fun openImagePicker() {
        imagePicker.launch("image/*")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the request code and grant results to the two-argument handler as well as to the
        // framework.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * API 28 and up take requestReadStorage, older versions take requestStorage, both with the
     * dialogType that opened the dialog. rewardGranted is set so that the dismiss callback, if it
     * runs afterwards, skips its warning.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        if (Build.VERSION.SDK_INT >= 28) {
            requestReadStorage(dialogType)
        } else {
            requestStorage(dialogType)
        }
        rewardGranted = true
        val bundle = Bundle()
        bundle.putString("device_name", AppUtils.getDeviceName())
        firebaseAnalytics?.logEvent("user_rewarded", bundle)
    }

    override fun onNativeAdLoaded(nativeAd: NativeAd?) {
        val adContainer = findViewById<FrameLayout>(ViewIds.adPlaceholder)
        // A placeholder that is not GONE is left as it is; only a hidden one gets the new ad.
        if (adContainer.visibility != View.GONE) return
        NativeAdHelper.showNativeAd(this, adContainer, nativeAd)
    }

    override fun onPause() {
        super.onPause()
        // The listener is held only while the activity is resumed; null on pause stops overlay
        // updates to this activity.
        DownloadService.registerStatusListener(null)
    }


    override fun onResume() {
        super.onResume()
        DownloadService.registerStatusListener(downloadListener)
    }


    /**
     * The spinner is the action view of a toolbar menu item. Position 0 (library icon) and 1
     * (favorite icon) match the branches in SpinnerSelectionListener.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        getMenuInflater().inflate(R.menu.menu, menu)
        val spinnerItem = menu?.findItem(R.id.menuSpinner)
        val spinnerView = spinnerItem?.getActionView()
        spinner = spinnerView as? Spinner
        spinner?.background =
            ResourcesCompat.getDrawable(resources, R.drawable.button_idle, null)
        val icons = arrayOf<Int>(
            R.drawable.ic_photo_library_24px,
            R.drawable.ic_favorite_24px
        )

        spinnerAdapter = ImageSpinnerAdapter(
            this, R.layout.spinner_image_item, R.layout.spinner_image_dropdown_item,
            icons, null
        )

        spinner?.setAdapter(spinnerAdapter)

        val selectionListener = SpinnerSelectionListener()
        spinner?.setOnItemSelectedListener(selectionListener)
        spinner?.setOnTouchListener(selectionListener)
        return true
    }

    /**
     * Acts only on selections made by touch. Setting the adapter can fire onItemSelected on its
     * own; touched is still false then, so that call changes nothing.
     */
    inner class SpinnerSelectionListener : AdapterView.OnItemSelectedListener,
        View.OnTouchListener {
        private var touched = false

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            if (touched) {
                // Old observers are removed first so the grid is never fed by two sources at once.
                wallpapersLiveData?.removeObservers(this@MainActivity)
                when (position) {
                    0 -> {
                        wallpapersLiveData = wallpapersViewModel.observeAll()
                        observeWallpapers(wallpapersLiveData)
                    }
                    1 -> {
                        wallpapersLiveData = wallpapersViewModel.observeFavorites()
                        observeWallpapers(wallpapersLiveData)
                    }
                }
                // Reset so later selections not made by touch are ignored until the next touch.
                touched = false
            }
        }


        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            touched = true
            if (isMenuOpen()) {
                closeMenu();
            }

            // Returning false lets the spinner still handle the touch and open its dropdown.
            return false
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

    /**
     * Category 1 is refreshed through the view model. Other categories are read from the database
     * on a new thread and handed to the UI thread, where StartDownloadRunnable starts
     * DownloadService with them. With no network, only a toast is shown.
     */
    fun loadWallpapers(category: Int) {
        if (category == 1) {
            wallpapersViewModel.refreshWallpapers()
        } else {
            if (AppUtils.isNetworkConnected(this)) {
                Thread(object : Runnable {
                    override fun run() {
                        val wallpaperDao = WallpapersDB.getDatabase(this@MainActivity)?.wallpaperDao()
                        val wallpapers = wallpaperDao?.getByCategory(category)
                        runOnUiThread(StartDownloadRunnable(wallpapers, this@MainActivity))
                    }
                }).start()
            } else {
                Toast.makeText(this, getString(R.string.checkinternet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Null URIs are ignored. The URI is sent as an extra and also saved in preferences under the
     * same key. FLAG_ACTIVITY_CLEAR_TOP brings an existing BackgroundFilterActivity forward by
     * closing the activities above it.
     */
    fun goToBackgroundFilterActivity(imageUri: String?) {
        if (imageUri != null) {
            val backgroundIntent = Intent(context, BackgroundFilterActivity::class.java)
            backgroundIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            backgroundIntent.putExtra(AppUtils.wallpaperUriKey, imageUri)
            backgroundIntent.putExtra(AppUtils.imageFromGalleryKey, true)
            preferences.edit().putString(AppUtils.wallpaperUriKey, imageUri).apply()
            startActivity(backgroundIntent)
        }
    }

    /**
     * The wallpaper is sent as an extra with imageFromGalleryKey false, as opposed to true on the
     * gallery path. A null wallpaper still starts the screen.
     */
    fun goToSetWallpaper(wallpaper: Wallpaper?, holder: WallpaperListAdapter.WallpaperViewHolder?) {
        val backgroundIntent = Intent(context, BackgroundFilterActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(AppUtils.selectedWallpaperKey, wallpaper)
            putExtra(AppUtils.imageFromGalleryKey, false)
        }
        startActivity(backgroundIntent)
    }

    /**
     * Takes the same path as loadWallpapers but ends in ReloadDownloadRunnable.
     */
    fun reloadWallpapers(category: Int) {
        if (category == 1) {
            wallpapersViewModel.refreshWallpapers()
        } else {
            if (AppUtils.isNetworkConnected(this)) {
                Thread(object : Runnable {
                    override fun run() {
                        val wallpaperDao = WallpapersDB.getDatabase(this@MainActivity)?.wallpaperDao()
                        val wallpapers = wallpaperDao?.getByCategory(category)
                        runOnUiThread(ReloadDownloadRunnable(wallpapers, this@MainActivity))
                    }
                }).start()
            } else {
                Toast.makeText(this, getString(R.string.checkinternet), Toast.LENGTH_SHORT).show()
            }
        }
    }


}
