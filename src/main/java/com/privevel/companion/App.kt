package com.privevel.companion

import android.app.Application
import android.content.SharedPreferences
import java.io.File
import java.util.concurrent.Executors

/**
 * Application entry point. When root is available, restores the app settings
 * from the root-side backup on a fresh install, writes a fresh backup, and
 * keeps that backup updated whenever a setting changes.
 */
class App : Application() {

    // Kept in a field: SharedPreferences only holds change listeners weakly.
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * One thread keeps root work off the main thread and runs backups in order.
     */
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()
        io.execute {
            if (!RootConfig.hasRoot()) return@execute
            if (Settings.isFresh(this)) {
                // Restore precedes the backup below so restored values, not fresh defaults, get
                // saved.
                Settings.restore(this, RootConfig.readSettingsBackup())
            }
            RootConfig.backupSettings(Settings.snapshot(this),
                File(cacheDir, "settings.prop"))
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
                io.execute {
                    RootConfig.backupSettings(Settings.snapshot(this),
                        File(cacheDir, "settings.prop"))
                }
            }
            this.listener = listener
            Settings.registerListener(this, listener)
        }
    }
}
