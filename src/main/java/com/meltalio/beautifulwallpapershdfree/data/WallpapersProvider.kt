/*
 * Supplies the built-in catalog that seeds the database. It holds two parallel arrays, locations
 * and fileNames, matched by index, and loadWallpapers turns each index into a Wallpaper row. Each
 * index takes its category from getCategory. It is rewarded when it is past 19 and counts as
 * already downloaded when it is below 25. Downloaded entries keep their location in
 * locationFileSystem and the others in locationOriginal. If the two arrays differ in length, no
 * rows are built and the mismatch is reported instead.
 */
package com.meltalio.beautifulwallpapershdfree.data

import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Replaces the base loadWallpapers, which only throws. WallpapersSource.instance is created as
 * this class, so the database prefill runs this version.
 */
class WallpapersProvider : WallpapersSource() {

    companion object Catalog {

        /**
         * Holds 65 entries. The first 25 are plain names that become file-system locations, and
         * the next 40 are full https locations that become original locations. Entry i must line
         * up with fileNames[i].
         */
        val locations = arrayOf(
            "wallpaper_001",
            "wallpaper_002",
            "wallpaper_003",
            "wallpaper_004",
            "wallpaper_005",
            "wallpaper_006",
            "wallpaper_007",
            "wallpaper_008",
            "wallpaper_009",
            "wallpaper_010",
            "wallpaper_011",
            "wallpaper_012",
            "wallpaper_013",
            "wallpaper_014",
            "wallpaper_015",
            "wallpaper_016",
            "wallpaper_017",
            "wallpaper_018",
            "wallpaper_019",
            "wallpaper_020",
            "wallpaper_021",
            "wallpaper_022",
            "wallpaper_023",
            "wallpaper_024",
            "wallpaper_025",
            "https://wallpapers.example/set1/wallpaper_001.jpg",
            "https://wallpapers.example/set1/wallpaper_002.jpg",
            "https://wallpapers.example/set1/wallpaper_003.jpg",
            "https://wallpapers.example/set1/wallpaper_004.jpg",
            "https://wallpapers.example/set1/wallpaper_005.jpg",
            "https://wallpapers.example/set1/wallpaper_006.jpg",
            "https://wallpapers.example/set1/wallpaper_007.jpg",
            "https://wallpapers.example/set1/wallpaper_008.jpg",
            "https://wallpapers.example/set1/wallpaper_009.jpg",
            "https://wallpapers.example/set1/wallpaper_010.jpg",
            "https://wallpapers.example/set1/wallpaper_011.jpg",
            "https://wallpapers.example/set1/wallpaper_012.jpg",
            "https://wallpapers.example/set1/wallpaper_013.jpg",
            "https://wallpapers.example/set1/wallpaper_014.jpg",
            "https://wallpapers.example/set1/wallpaper_015.jpg",
            "https://wallpapers.example/set1/wallpaper_016.jpg",
            "https://wallpapers.example/set1/wallpaper_017.jpg",
            "https://wallpapers.example/set1/wallpaper_018.jpg",
            "https://wallpapers.example/set1/wallpaper_019.jpg",
            "https://wallpapers.example/set1/wallpaper_020.jpg",
            "https://wallpapers.example/set2/wallpaper_001.jpg",
            "https://wallpapers.example/set2/wallpaper_002.jpg",
            "https://wallpapers.example/set2/wallpaper_003.jpg",
            "https://wallpapers.example/set2/wallpaper_004.jpg",
            "https://wallpapers.example/set2/wallpaper_005.jpg",
            "https://wallpapers.example/set2/wallpaper_006.jpg",
            "https://wallpapers.example/set2/wallpaper_007.jpg",
            "https://wallpapers.example/set2/wallpaper_008.jpg",
            "https://wallpapers.example/set2/wallpaper_009.jpg",
            "https://wallpapers.example/set2/wallpaper_010.jpg",
            "https://wallpapers.example/set2/wallpaper_011.jpg",
            "https://wallpapers.example/set2/wallpaper_012.jpg",
            "https://wallpapers.example/set2/wallpaper_013.jpg",
            "https://wallpapers.example/set2/wallpaper_014.jpg",
            "https://wallpapers.example/set2/wallpaper_015.jpg",
            "https://wallpapers.example/set2/wallpaper_016.jpg",
            "https://wallpapers.example/set2/wallpaper_017.jpg",
            "https://wallpapers.example/set2/wallpaper_018.jpg",
            "https://wallpapers.example/set2/wallpaper_019.jpg",
            "https://wallpapers.example/set2/wallpaper_020.jpg"
        )

        /**
         * Holds 65 names, one for each entry of locations. Each name becomes the primary key of
         * its row, so a repeated name would make the plain insert in the prefill fail.
         */
        val fileNames = arrayOf(
            "Beautiful_001",
            "Beautiful_002",
            "Beautiful_003",
            "Beautiful_004",
            "Beautiful_005",
            "Beautiful_006",
            "Beautiful_007",
            "Beautiful_008",
            "Beautiful_009",
            "Beautiful_010",
            "Beautiful_011",
            "Beautiful_012",
            "Beautiful_013",
            "Beautiful_014",
            "Beautiful_015",
            "Beautiful_016",
            "Beautiful_017",
            "Beautiful_018",
            "Beautiful_019",
            "Beautiful_020",
            "Beautiful_021",
            "Beautiful_022",
            "Beautiful_023",
            "Beautiful_024",
            "Beautiful_025",
            "Mobile_Wallpapers_001",
            "Mobile_Wallpapers_002",
            "Mobile_Wallpapers_003",
            "Mobile_Wallpapers_004",
            "Mobile_Wallpapers_005",
            "Mobile_Wallpapers_006",
            "Mobile_Wallpapers_007",
            "Mobile_Wallpapers_008",
            "Mobile_Wallpapers_009",
            "Mobile_Wallpapers_010",
            "Mobile_Wallpapers_011",
            "Mobile_Wallpapers_012",
            "Mobile_Wallpapers_013",
            "Mobile_Wallpapers_014",
            "Mobile_Wallpapers_015",
            "Mobile_Wallpapers_016",
            "Mobile_Wallpapers_017",
            "Mobile_Wallpapers_018",
            "Mobile_Wallpapers_019",
            "Mobile_Wallpapers_020",
            "Cool_Wallpapers_001",
            "Cool_Wallpapers_002",
            "Cool_Wallpapers_003",
            "Cool_Wallpapers_004",
            "Cool_Wallpapers_005",
            "Cool_Wallpapers_006",
            "Cool_Wallpapers_007",
            "Cool_Wallpapers_008",
            "Cool_Wallpapers_009",
            "Cool_Wallpapers_010",
            "Cool_Wallpapers_011",
            "Cool_Wallpapers_012",
            "Cool_Wallpapers_013",
            "Cool_Wallpapers_014",
            "Cool_Wallpapers_015",
            "Cool_Wallpapers_016",
            "Cool_Wallpapers_017",
            "Cool_Wallpapers_018",
            "Cool_Wallpapers_019",
            "Cool_Wallpapers_020"
        )

        /**
         * Maps an index to a category name and number by fixed ranges: 0..24 gives category 1,
         * 25..44 gives 2 and 45..64 gives 3. These ranges match the groups of 25, 20 and 20 in the
         * arrays, and any other index gives "None" with 0. For example, index 30 falls in 25..44
         * and yields category 2.
         */
        fun getCategory(index: Int, context: Context)
            = when (index) {
                in 0..24 -> Pair("Beautiful Wallpapers HD Free", 1)
                in 25..44 -> Pair("Mobile Wallpaper Free Download", 2)
                in 45..64 -> Pair("Cool Wallpapers HD Free", 3)
                else -> Pair("None", 0)
            }
    }

    /**
     * Builds one row per index, in array order. Every row is not a favorite and has downloadId -1,
     * and the returned list is what the prefill inserts.
     */
    override fun loadWallpapers(context: Context) : ArrayList<Wallpaper> {

        val result = arrayListOf<Wallpaper>()
        if (locations.size == fileNames.size) {
            locations.forEachIndexed { i, s ->
                val rewarded = i > 19
                // The two flags overlap for i = 20..24, which are both rewarded and downloaded.
                // For example, i = 10 is downloaded but not rewarded, and i = 30 is rewarded but
                // not downloaded.
                val downloaded = i < 25

                // Only one of the two location fields is filled. A downloaded entry takes
                // locations[i] as its file-system location and leaves locationOriginal null, and
                // every other entry does the reverse.
                val wallpaper = if (downloaded) { Wallpaper (
                        fileName = fileNames[i],
                        categoryName = getCategory(i, context).first,
                        categoryIndex = getCategory(i, context).second,
                        locationOriginal = null,
                        locationFileSystem = locations[i],
                        downloadId = -1L,
                        isRewarded = rewarded,
                        isFavorite = false,
                        isDownloaded = downloaded)
                } else { Wallpaper(
                        fileName = fileNames[i],
                        categoryName = getCategory(i, context).first,
                        categoryIndex = getCategory(i, context).second,
                        locationOriginal = locations[i],
                        locationFileSystem = null,
                        downloadId = -1L,
                        isRewarded = rewarded,
                        isFavorite = false,
                        isDownloaded = downloaded)
                }

                result.add(wallpaper)
            }
        } else {
            // A length mismatch would pair names with the wrong locations, so no rows are built.
            // The error is reported to Crashlytics and logged, and an empty list is returned,
            // which leaves the database unfilled.
            FirebaseCrashlytics.getInstance().recordException(Exception("Wrong wallpapers dataset input: LINKS and NAMES not match"))
            Log.e("WallpapersProvider", "Wrong wallpapers dataset input: LINKS and NAMES not match")
        }

        return result
    }
}
