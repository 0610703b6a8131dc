package com.meltalio.beautifulwallpapershdfree

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.meltalio.beautifulwallpapershdfree.data.Wallpaper
import com.meltalio.beautifulwallpapershdfree.data.WallpaperDao
import com.meltalio.beautifulwallpapershdfree.data.WallpapersDB
import com.meltalio.beautifulwallpapershdfree.ads.AppUtils
import java.io.File

/**
 * Downloads a queue of wallpapers one at a time through DownloadManager. Each finished file is
 * copied into app-private storage and the record is saved through the DAO. The service stops
 * itself once the queue is empty.
 */
class DownloadService : Service() {

    interface StatusListener {
        fun onStatusChanged(status: MediaState?)
    }

    private var downloadManager: DownloadManager? = null
    private var wallpaperDao: WallpaperDao? = null
    private var currentWallpaper: Wallpaper? = null
    private val downloadReceiver = DownloadReceiver()
    private val queue = ArrayList<Wallpaper>()

    /**
     * Only one download is in flight at a time. The next item is taken only after CompletionTask
     * has stored the previous one or it has failed, and an empty queue ends the service.
     */
    private fun processQueue() {
        if (queue.isNotEmpty()) {
            val nextWallpaper = queue[0]
            queue.remove(nextWallpaper)
            startDownload(nextWallpaper)
        } else {
            stopSelf()
        }
    }

    private fun startDownload(wallpaper: Wallpaper) {
        Log.d(TAG, "Downloading wallpaper " + wallpaper.fileName + "...")
        updateStatus(
            MediaState.LOADING
        )
        // An empty original location reports ERROR, clears currentWallpaper and goes on with the
        // rest of the queue.
        if (wallpaper.locationOriginal != "") {
            try {
                val uri = Uri.parse(wallpaper.locationOriginal)
                if (uri != null) {
                    currentWallpaper = wallpaper

                    // Derive the file extension from the download URL
                    val fileName = wallpaper.fileName
                    // The extension is the text after the last dot of the URL path's last
                    // segment, with '?' removed, so host and query never count. A known
                    // suffix wins over leading junk, so "a.xjpg" gives "jpg". A segment with no
                    // dot gives an empty result, which falls back to "jpg".
                    val fileExt = uri.lastPathSegment
                        ?.substringAfterLast(".", "")
                        ?.replace("?", "")
                        ?.let {
                            if (it.endsWith("jpg") && it.length > "jpg".length)
                                "jpg" else it
                        }
                        ?.let {
                            if (it.endsWith("png") && it.length > "png".length)
                                "png" else it
                        }
                        ?.let {
                            if (it.endsWith("jpeg") && it.length > "jpeg".length)
                                "jpeg" else it
                        }
                        ?.let {
                            if (it.endsWith("gif") && it.length > "gif".length)
                                "gif" else it
                        }
                        ?.takeIf { it != "" }
                        ?: "jpg"

                    val request = DownloadManager.Request(uri).apply {
                        allowScanningByMediaScanner()
                        setVisibleInDownloadsUi(true)
                        setTitle(wallpaper.fileName)
                        setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            "/$fileName.$fileExt"
                        )
                    }
                    Log.d(TAG, "Request was sent")
                    // -1 stands for "no request made". The receiver only accepts ids greater than
                    // -1, so this wallpaper can never be matched.
                    wallpaper.downloadId = downloadManager?.enqueue(request) ?: -1L
                    // Update wallpaper in DB
                    val updateWallpaperTask = Thread(Runnable {
                        wallpaperDao?.insertArray(arrayOf(wallpaper))
                        Log.d(TAG, "Wallpaper was updated with download id")
                    })
                    updateWallpaperTask.start()
                    Log.d(TAG, "Started thread: wallpaper was updated with download id")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                skipFailedDownload()
            }
        } else {
            skipFailedDownload()
        }
    }

    /**
     * Reports ERROR, drops the current download and goes on with the rest of the queue.
     */
    private fun skipFailedDownload() {
        updateStatus(MediaState.ERROR)
        currentWallpaper = null
        processQueue()
    }

    /**
     * The last status is kept in the companion so a listener registered later still gets it.
     */
    fun updateStatus(status: MediaState) {
        lastStatus = status
        statusListener?.onStatusChanged(status)
    }

    override fun onBind(intent: Intent): IBinder? {
        // The service is started only, never bound.
        TODO("Not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        wallpaperDao = WallpapersDB.getDatabase(this)?.wallpaperDao()
        // The receiver is registered for the whole life of the service and removed in onDestroy.
        registerReceiver(
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(downloadReceiver)
        currentWallpaper = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new intent replaces any pending items. A download already enqueued keeps running, is
        // still matched through currentWallpaper, and the queue goes on once it is done.
        val wallpapers = intent?.getParcelableArrayListExtra<Wallpaper>("wallpapers")
        wallpapers?.let {
            queue.clear()
            queue.addAll(wallpapers)
            if (currentWallpaper == null) processQueue()
        }

        // On a sticky restart the intent is null, so the queue is left untouched.
        return START_STICKY
    }

    inner class DownloadReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val downloadId = intent?.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID,
                -1L
            ) ?: -1L
            Log.d(TAG, "onReceive: " + downloadId)
            // Broadcasts for any id other than the current wallpaper's are ignored.
            if (downloadId > -1L && currentWallpaper?.downloadId == downloadId) {
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val cursor = downloadManager?.query(query)
                if (cursor?.moveToFirst() == true) {
                    Log.d(TAG, "Found this download in queue")
                    val status =
                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    when (status) {
                        DownloadManager.STATUS_PAUSED,
                        DownloadManager.STATUS_PENDING,
                        DownloadManager.STATUS_RUNNING -> {
                            Log.d(TAG, "Status - $status (in progress)")
                            updateStatus(
                                MediaState.LOADING
                            )
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            Log.d(TAG, "Status - successful")
                            Log.d(
                                TAG,
                                "Uri for downloaded file: " + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI))
                            )
                            val localUri =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                            Log.d(TAG, "Local uri for downloaded file: $localUri")
                            val downloadedFile = File(Uri.parse(localUri).path)
                            val destinationFile = File(context?.getFilesDir(), downloadedFile.name)
                            try {
                                if (downloadedFile.exists() && downloadedFile.isFile) {
                                    Log.d(
                                        TAG,
                                        "Downloaded file: " + downloadedFile.absolutePath
                                    )
                                    AppUtils.copyFile(downloadedFile, destinationFile)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                            // A failed copy is detected here, not by the catch, and the queue goes
                            // on. The cursor must be closed before returning early because the
                            // shared close below is skipped.
                            if (!destinationFile.exists() || !destinationFile.isFile) {
                                cursor.close()
                                skipFailedDownload()
                                return
                            }
                            // Delete original file if copy operation was successful
                            downloadedFile.delete()
                            // Update wallpaper record in DB
                            val fileUri = Uri.fromFile(destinationFile)
                            Log.d(
                                TAG,
                                "Copied file uri: $fileUri"
                            )
                            // A finished download clears isRewarded. The DB write and queue
                            // advance happen in CompletionTask on a worker thread.
                            currentWallpaper?.let {
                                it.locationFileSystem = fileUri.toString()
                                it.isDownloaded = true
                                it.isRewarded = false
                                val updateWallpaperTask =
                                    Thread(CompletionTask(this@DownloadService, it))
                                updateWallpaperTask.start()
                                Log.d(
                                    TAG,
                                    "Started thread: wallpaper was updated - status & location"
                                )
                            } ?: run {
                                updateStatus(MediaState.ERROR)
                            }
                        }
                        // A failure reports ERROR and the queue goes on with the next item.
                        DownloadManager.STATUS_FAILED -> {
                            Log.d(TAG, "Status - failed")
                            skipFailedDownload()
                        }
                    }
                }
                cursor?.close()
            }
        }
    }

    /**
     * Persists the finished wallpaper on a worker thread, then posts the next step to the main
     * looper, so the queue, which start commands fill there, is only read on the main thread.
     */
    class CompletionTask(
        private val service: DownloadService,
        private val wallpaper: Wallpaper
    ) : Runnable {
        override fun run() {
            service.wallpaperDao?.insertArray(arrayOf(wallpaper))
            Log.d(
                TAG,
                "Wallpaper was updated - status & location"
            )
            Handler(Looper.getMainLooper()).post(AdvanceQueueTask(service))
        }

        /**
         * Reports SUCCESS and stops when the queue is empty, or starts the next download.
         */
        class AdvanceQueueTask(private val service: DownloadService) : Runnable {
            override fun run() {
                if (service.queue.isEmpty()) {
                    service.updateStatus(
                        MediaState.SUCCESS
                    )
                    Log.d(TAG, "Notifying observer: wallpaper was updated - status & location")
                    service.stopSelf()
                } else {
                    service.processQueue()
                }
            }
        }
    }

    companion object {
        private const val TAG = "DownloadService"
        /**
         * Companion-level, so one listener is shared by all service instances and outlives them.
         * Registering replaces the previous listener, and null clears it.
         */
        private var statusListener: StatusListener? = null
        private var lastStatus: MediaState? = null
        fun registerStatusListener(listener: StatusListener?) {
            statusListener = listener
            // Replays the last known status right away. It is null if nothing has been reported
            // yet.
            statusListener?.onStatusChanged(lastStatus)
        }
    }
}
