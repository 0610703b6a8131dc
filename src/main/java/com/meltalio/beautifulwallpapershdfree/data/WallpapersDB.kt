/*
 * Keeps a single Room database, wallpapers.db, for the Wallpaper table and fills it when the file
 * is first created. getDatabase builds the database once and reuses it afterwards. When Room
 * creates the file it calls PrefillCallback.onCreate, which starts a thread running
 * PrefillRunnable. That thread loads the catalog from WallpapersSource.instance and inserts it
 * through the DAO of the same singleton.
 */
package com.meltalio.beautifulwallpapershdfree.data

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Single Entity DataBase containing only wallpapers
 */

@Database(entities = [Wallpaper::class], version = 1)
abstract class WallpapersDB : RoomDatabase() {

    abstract fun wallpaperDao() : WallpaperDao

    companion object {

        /**
         * Set by the first getDatabase call and returned by every later one.
         */
        private var INSTANCE : WallpapersDB? = null
        val tag = WallpapersDB::class.java.simpleName
        private fun createDatabase(context: Context) : WallpapersDB {

            val builder = Room.databaseBuilder(context, WallpapersDB::class.java, "wallpapers.db")
            // The callback receives the companion so that the prefill thread can reach the same
            // database through getDatabase.
            builder.addCallback(PrefillCallback(context, this))
            builder.fallbackToDestructiveMigration()
            // countByCategory runs on the main thread while the grid is built.
            builder.allowMainThreadQueries()
            return builder.build()
        }

        fun getDatabase(context: Context) :WallpapersDB?{  //Singleton pattern and result checking
            if (INSTANCE == null){
                INSTANCE = createDatabase(context)
            }
            return INSTANCE
        }

        // ---------------------------------------- PrefillCallback ----------------------------------------------

        class PrefillCallback(private val context: Context, private val companion :Companion) :
            RoomDatabase.Callback() {
            /**
             * Room calls this only when the database file is first created, not on later opens, so
             * the prefill runs once per fresh database.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // it work in separate thread, so we need to start it manually
                Thread(PrefillRunnable(context, companion)).start()
            }
        }

        // ---------------------------------------- PrefillRunnable ----------------------------------------------

        class PrefillRunnable(private val context: Context, private val companion: Companion) :
            Runnable {
            override fun run() {
                val wallpapers = WallpapersSource.instance.loadWallpapers(context)
                // If the source returned an empty list, nothing is inserted and the log line
                // reports a size of 0.
                companion.getDatabase(context)?.wallpaperDao()?.insertAll(wallpapers)
                Log.d(companion.tag, "DB was pre-filled successfully: ${wallpapers.size}")
            }
        }
    }
}
