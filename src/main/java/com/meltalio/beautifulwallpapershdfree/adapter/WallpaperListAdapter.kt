/*
 * Binds a mixed list of wallpapers and marker items to a RecyclerView grid. getItemViewType maps
 * each item's class to a type id. onCreateViewHolder inflates an ad layout for ad items and the
 * shared wallpaper layout for every other type, and onBindViewHolder casts the holder to match and
 * fills it. Wallpaper rows load thumbnails with Picasso at the column width and toggle favorites
 * in the database, while ad rows fetch a native ad only when the network is up. Thumbnail taps are
 * reported by adapter position through OnItemClickListener.
 */
package com.meltalio.beautifulwallpapershdfree.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.meltalio.beautifulwallpapershdfree.AdFetcher
import com.meltalio.beautifulwallpapershdfree.NativeAdViewHolder
import com.meltalio.beautifulwallpapershdfree.R
import com.meltalio.beautifulwallpapershdfree.ads.AppUtils
import com.meltalio.beautifulwallpapershdfree.data.Wallpaper
import com.meltalio.beautifulwallpapershdfree.data.WallpapersDB

/**
 * Recycle View Adapter to display wallpaper images in a grid. Contains 5 types of items: ad, 1st app wallpaper,
 * 2nd app wallpapers, add photo and regular wallpaper items.
 */

class WallpaperListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Holds Wallpaper objects and instances of the ListItem subclasses below; an entry of any
     * other class is typed as ITEM and binds nothing.
     */
    private var items: List<Any>
    /**
     * Thumbnail width in pixels; thumbnails are resized to this width and a height of width /
     * 1.33333333, so 400 gives 400 by 300.
     */
    private var columnWidth = 0
    private var context: Context
    private var adFetcher: AdFetcher
    private var listener: OnItemClickListener? = null

    /**
     * View type ids returned by getItemViewType; only AD_ITEM gets a different holder class.
     */
    companion object {
        private val ITEM = 0
        private val AD_ITEM = 1
        private val FIRST_APP_ITEM = 2
        private val SECOND_APP_ITEM = 3
        private val ADD_PHOTO_ITEM = 4
    }

    constructor(ctx: Context, itemList: List<Any>, width: Int, itemListener: OnItemClickListener?){
        context = ctx
        items = itemList
        columnWidth = width
        listener = itemListener
        // One AdFetcher, built from the native ad id string resource, serves every ad row this
        // adapter binds.
        adFetcher = AdFetcher(ctx.getString(R.string.native_ad_id))
    }

    fun getItem(position: Int): ListItem? {
        // Returns null for out-of-range positions, including -1 from a holder that is no longer
        // bound, and for entries that are not ListItem instances.
        return if(position>=0 && position<items.size && items[position] is ListItem) items[position] as ListItem else null
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val listItem = items[position]
        // Unknown classes fall back to ITEM, whose binding does nothing unless the entry is a
        // Wallpaper.
        return when (listItem) {
            is Wallpaper -> ITEM
            is AdItem -> AD_ITEM
            is FirstAppItem -> FIRST_APP_ITEM
            is SecondAppItem -> SECOND_APP_ITEM
            is AddPhotoItem -> ADD_PHOTO_ITEM
            else -> ITEM
        }
    }

    @SuppressLint("LongLogTag")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM -> {

                val wallpaper = items[position] as? Wallpaper
                val wallpaperFileSystem = wallpaper?.locationFileSystem

                // Only downloaded wallpapers with a file system location are bound; any other
                // wallpaper leaves the holder's views as they were.
                if(wallpaper!=null && wallpaper.isDownloaded && wallpaperFileSystem!=null) {

                    if(wallpaper.categoryIndex==1) {
                        // Bundled wallpaper: loaded from the app's drawable resources by name
                        val id: Int = context.getResources().getIdentifier(wallpaperFileSystem, "drawable", context.packageName);
                        val requestCreator = Picasso.get().load(id).centerCrop();
                        requestCreator
                            .resize(columnWidth, (columnWidth / 1.33333333).toInt())
                            .into((holder as WallpaperViewHolder).thumbIcon)

                        // Icon state is set on every bind because holders are recycled across
                        // positions.
                        if (wallpaper.isFavorite) {
                            holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_filled_24px)
                        } else {
                            holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_24px)
                        }

                        if (wallpaper.isRewarded) {
                            // show lock, 5 plus icons
                            holder.fivePlusIcon.setImageResource(R.drawable.ic_5_plus)
                            holder.lockedIcon.visibility = View.VISIBLE
                            holder.fivePlusIcon.visibility = View.VISIBLE
                            holder.favoriteIcon.visibility = View.GONE

                        } else {
                            // show favorite button and logic
                            holder.lockedIcon.visibility = View.GONE
                            holder.fivePlusIcon.visibility = View.GONE
                            holder.favoriteIcon.visibility = View.VISIBLE
                            // The listener is replaced on each bind, so it captures this
                            // position's wallpaper and not one from an earlier bind of the same
                            // holder.
                            holder.favoriteIcon.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        var wallpapersDB = WallpapersDB.getDatabase(context)
                                        var wallpaperDao = wallpapersDB?.wallpaperDao()
                                        // The flag flips in memory first, then a background thread
                                        // writes the whole wallpaper through insertArray, keeping
                                        // the database call off the main thread. The icon updates
                                        // right away without waiting for the write. If getDatabase
                                        // returns null, only the in-memory flag changes.
                                        wallpaper.isFavorite = !wallpaper.isFavorite
                                        Thread {
                                            wallpaperDao?.insertArray(arrayOf(wallpaper))
                                        }.start()

                                        if (wallpaper.isFavorite) {
                                            holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_filled_24px)
                                        } else {
                                            holder.favoriteIcon.setImageResource(R.drawable.ic_favorite_24px)
                                        }

                                    }
                                })
                        }
                    }else{
                        // Downloaded wallpaper: loaded from its location on the file system
                        Log.d("WallpaperListAdapterWithAds","Downloaded wallpaper location filesystem "+wallpaperFileSystem)
                        // A recycled holder may still show a locked wallpaper's icons
                        (holder as WallpaperViewHolder).lockedIcon.visibility = View.GONE
                        holder.fivePlusIcon.visibility = View.GONE
                        holder.favoriteIcon.visibility = View.GONE
                        val requestCreator = Picasso.get().load(wallpaperFileSystem).centerCrop();
                        requestCreator
                            .resize(columnWidth, (columnWidth / 1.33333333).toInt())
                            .into(holder.thumbIcon)
                    }
                }
            }

            AD_ITEM -> {
                if(AppUtils.isNetworkConnected(context)) {
                    // Only a connected device requests an ad; offline, the card is hidden so the
                    // slot does not sit empty.
                    adFetcher.fetchAd(context, holder as NativeAdViewHolder)
                }else{
                    (holder as NativeAdViewHolder).hideCard()
                }
            }

            FIRST_APP_ITEM -> {
                val requestCreator = Picasso.get().load(R.drawable.first_app_wallpapers).centerCrop()
                requestCreator
                    .resize(columnWidth, (columnWidth / 1.33333333).toInt())
                    .into((holder as WallpaperViewHolder).thumbIcon)
                // Both app-promo tiles reuse the lock and count icons, here with the 20-plus
                // image.
                holder.fivePlusIcon.setImageResource(R.drawable.ic_20_plus)
                holder.fivePlusIcon.visibility = View.VISIBLE
                holder.lockedIcon.visibility = View.VISIBLE
            }

            SECOND_APP_ITEM -> {
                val requestCreator = Picasso.get().load(R.drawable.second_app_wallpapers).centerCrop()
                requestCreator
                    .resize(columnWidth, (columnWidth / 1.33333333).toInt())
                    .into((holder as WallpaperViewHolder).thumbIcon)
                holder.fivePlusIcon.setImageResource(R.drawable.ic_20_plus)
                holder.fivePlusIcon.visibility = View.VISIBLE
                holder.lockedIcon.visibility = View.VISIBLE
            }

            ADD_PHOTO_ITEM -> {
                val requestCreator = Picasso.get().load(R.drawable.blured_background)
                requestCreator.into((holder as WallpaperViewHolder).thumbIcon)
                // On this tile the lock view shows the add-photo icon.
                holder.lockedIcon.setImageResource(R.drawable.ic_add_photo)
                holder.lockedIcon.visibility=View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every type except AD_ITEM gets the same layout and a WallpaperViewHolder, which is what
        // makes the casts in onBindViewHolder hold.
        return when (viewType) {
            AD_ITEM -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_ad_native_big, parent, false)
                NativeAdViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wallpaper, parent, false)
                WallpaperViewHolder(view,listener)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Caches the image views of the wallpaper layout; cardView is looked up but not kept.
     */
    class WallpaperViewHolder: RecyclerView.ViewHolder {

        var thumbIcon: ImageView
            private set
        val lockedIcon: ImageView
        val fivePlusIcon: ImageView
        val favoriteIcon: ImageView

        constructor(itemView: View, listener: OnItemClickListener?):super(itemView){
            thumbIcon = itemView.findViewById(R.id.wallpaper_thumb) as ImageView
            val cardView = itemView.findViewById(R.id.cardView) as CardView
            lockedIcon = itemView.findViewById(R.id.imgLocked) as ImageView
            fivePlusIcon = itemView.findViewById(R.id.img5Plus) as ImageView
            favoriteIcon = itemView.findViewById(R.id.favorite) as ImageView
            // Only the thumbnail forwards taps, and the listener gets the holder's current adapter
            // position, which callers can pass to getItem.
            thumbIcon.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    if (listener != null) {
                        listener.onItemClick(adapterPosition)
                    }
                }
            })
        }
    }

    /**
     * Marker classes with no data; they only select the view type for their position.
     */
    abstract class ListItem

    class FirstAppItem : ListItem()
    class SecondAppItem : ListItem()
    class AdItem:ListItem()
    class AddPhotoItem: ListItem()
}
