/*
 * Keeps the process-wide Application instance and creates a plugins folder under internal files
 * and a temp folder under the cache at startup. Both helpers recreate their folder if it is
 * missing, so callers can use the folders without checking first.
 */
package com.cynotro.player

import android.app.Application
import java.io.File

class PPKPlayerApp : Application() {
    companion object {
        @Volatile
        lateinit var instance: PPKPlayerApp
            private set
        
        fun getPluginsDir(app: Application): File {
            val dir = File(app.filesDir, "plugins")
            if (!dir.exists()) dir.mkdirs()
            return dir
        }
        
        fun getTempDir(app: Application): File {
            val dir = File(app.cacheDir, "temp")
            if (!dir.exists()) dir.mkdirs()
            return dir
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        getPluginsDir(this)
        getTempDir(this)
    }
}
