/*
 * Keeps a foreground service polling a pairing server while the device is marked as paired, and
 * when the server reports a plugin, downloads it into app storage and opens PluginRunnerActivity
 * on it. onStartCommand shows the persistent notification and schedules poll on the shared
 * executor. poll reads the server URL and code from prefs and asks the server for work. A plugin
 * reply hands off to downloadAndLaunch on the same executor, which saves the file and posts
 * launchPlugin to the main thread. The notification text is rewritten at each stage, and onDestroy
 * cancels the loop and any running download.
 */
package com.cynotro.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class PollingService : Service() {

    companion object {
        private const val TAG = "PollingService"
        private const val CHANNEL_ID = "ppk_player_channel"
        private const val NOTIFICATION_ID = 1001
        private const val POLL_INTERVAL_SECONDS = 3L
    }

    private lateinit var prefs: SharedPreferences
    /**
     * Two threads let a download task run while the polling loop keeps its own thread, so polling
     * continues during a long transfer.
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(2)
    /**
     * Kept so startPolling can tell whether a loop is already running and onDestroy can cancel it.
     */
    private var pollTask: ScheduledFuture<*>? = null
    /**
     * Bound to the main looper so the activity is started from the main thread rather than an
     * executor thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("ppk_player", MODE_PRIVATE)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command and reposts under the same ID, so only one notification is
        // ever shown; START_STICKY lets the system recreate the service after killing it.
        startForeground(NOTIFICATION_ID, createNotification("Waiting for plugins from IDE..."))
        startPolling()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // cancel(true) interrupts a poll in progress, and shutdownNow also interrupts a running
        // download.
        pollTask?.cancel(true)
        executor.shutdownNow()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; below that NotificationCompat ignores the channel ID.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "PPK Player",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Listening for plugins from IDE"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun createNotification(text: String): Notification {
        val intent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("PPK Player")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setOngoing(true)
            .setContentIntent(intent)
            .build()
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification's text in place; executor
     * threads call this as well as the main thread.
     */
    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, createNotification(text))
    }

    private fun startPolling() {
        // A repeated start command keeps the loop that is already running
        if (pollTask?.isDone == false) return
        // The initial delay is 0, so the first poll runs at once. The 3 s gap is counted from the
        // end of one poll, so a request that hits its 10 s timeouts delays the next poll instead
        // of overlapping it.
        pollTask = executor.scheduleWithFixedDelay({
            poll()
        }, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS)
    }

    private fun poll() {
        if (!prefs.getBoolean("is_paired", false)) {
            Log.d(TAG, "Not paired, stopping poll")
            // Stopping the service reaches onDestroy, which cancels this loop, so polling ends
            // until another start command.
            stopSelf()
            return
        }

        val serverUrl = prefs.getString("server_url", "") ?: ""
        val code = prefs.getString("pairing_code", "") ?: ""

        if (serverUrl.isEmpty() || code.isEmpty()) {
            Log.w(TAG, "Missing server URL or code")
            // Unlike the unpaired case, this keeps the loop alive and the check repeats every
            // interval.
            return
        }

        try {
            val pollUrl = "$serverUrl/api/v1/player.php?action=poll&code=$code"
            val url = URL(pollUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            val responseCode = conn.responseCode
            if (responseCode != 200) {
                Log.w(TAG, "Poll HTTP $responseCode from $pollUrl")
                conn.disconnect()
                return
            }

            val response = conn.inputStream.bufferedReader().readText()
            conn.disconnect()

            // optBoolean yields false for a missing key, so only an explicit success and
            // has_plugin continue. A plugin object without ppk_url throws here, is caught below,
            // and the next poll retries.
            val json = JSONObject(response)
            if (json.optBoolean("success")) {
                if (json.optBoolean("has_plugin")) {
                    val plugin = json.getJSONObject("plugin")
                    val pluginType = plugin.optString("type", "ppk")
                    val pluginName = plugin.optString("plugin_name", "Plugin")
                    Log.i(TAG, "Received plugin: $pluginName (type: $pluginType)")

                    // All plugins use ppk_url for download
                    val ppkUrl = plugin.getString("ppk_url")
                    val projectId = plugin.optString("project_id", "")
                    Log.i(TAG, "PPK URL: $ppkUrl")
                    updateNotification("Downloading: $pluginName")
                    // Returns immediately after queueing the download, so the next poll is
                    // scheduled while the file is still transferring.
                    downloadAndLaunch(ppkUrl, pluginName, projectId)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Poll error", e)
        }
    }

    private fun downloadAndLaunch(ppkUrl: String, pluginName: String, projectId: String) {
        executor.execute {
            try {
                Log.i(TAG, "Downloading PPK from: $ppkUrl")
                val url = URL(ppkUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 30000
                conn.readTimeout = 60000
                conn.setRequestProperty("Accept", "*/*")

                val responseCode = conn.responseCode
                if (responseCode != 200) {
                    Log.e(TAG, "Download failed: HTTP $responseCode ${conn.responseMessage}")
                    updateNotification("Download failed: HTTP $responseCode")
                    conn.disconnect()
                    return@execute
                }

                val ppkDir = File(filesDir, "plugins")
                ppkDir.mkdirs()
                val ppkFile = File(ppkDir, "$pluginName.ppk")
                // The name comes from the server, so the resolved path must sit strictly inside
                // plugins. A name of "../x" resolves to filesDir/x.ppk and is rejected. The
                // separator suffix also rejects a sibling directory such as plugins2.
                if (!ppkFile.canonicalPath.startsWith(ppkDir.canonicalPath + File.separator)) {
                    Log.e(TAG, "Invalid plugin name: $pluginName")
                    updateNotification("Download failed: invalid plugin name")
                    conn.disconnect()
                    return@execute
                }

                // use closes both streams even when the copy throws. An existing file with the
                // same plugin name is overwritten.
                conn.inputStream.use { input ->
                    FileOutputStream(ppkFile).use { output ->
                        input.copyTo(output)
                    }
                }
                conn.disconnect()
                Log.i(TAG, "Downloaded PPK: ${ppkFile.length()} bytes to ${ppkFile.absolutePath}")

                // A 200 response with no body still creates a file, so length zero is treated as a
                // failure. The empty file is left on disk.
                if (ppkFile.length() == 0L) {
                    Log.e(TAG, "Downloaded PPK file is empty!")
                    updateNotification("Download failed: empty file")
                    return@execute
                }

                updateNotification("Launching: $pluginName")

                handler.post {
                    launchPlugin(ppkFile, pluginName, projectId, ppkUrl)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download error", e)
                updateNotification("Download failed: ${e.message}")
            }
        }
    }

    private fun launchPlugin(ppkFile: File, pluginName: String, projectId: String, ppkUrl: String) {
        val intent = Intent(this, PluginRunnerActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context. CLEAR_TOP brings
            // an existing runner forward and drops activities above it.
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("ppk_path", ppkFile.absolutePath)
            putExtra("plugin_name", pluginName)
            putExtra("project_id", projectId)
            putExtra("ppk_url", ppkUrl)
            putExtra("server_url", prefs.getString("server_url", ""))
        }
        startActivity(intent)
        saveToRecent(pluginName)
        // Restores the idle text once the runner has been started.
        updateNotification("Waiting for plugins from IDE...")
    }

    private fun saveToRecent(pluginName: String) {
        // The list follows the stored set's iteration order with the new name appended.
        // takeLast(10) caps it, so 10 stored names plus a new one keep 10, and toSet collapses a
        // name that was already present.
        val recent = prefs.getStringSet("recent_plugins", mutableSetOf())?.toMutableList() ?: mutableListOf()
        recent.add(pluginName)
        val trimmed = recent.takeLast(10).toSet()
        prefs.edit().putStringSet("recent_plugins", trimmed).apply()
    }
}
