/*
 * Entry activity that shows the app list, starts FloatingService whenever overlay permission is
 * held, and opens the setup wizard on a fresh launch until setup is complete. The overlay flag is
 * Compose state refreshed in onResume, so the list recomposes after the user returns from the
 * system permission page.
 */
package com.privevel.companion

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the result API requires; the result code is ignored and the permission is checked directly
     * instead.
     */
    private val overlayPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Check whether overlay permission was granted.
            if (canDrawOverlays()) {
                startWatcher()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Runs on every onCreate, including recreation after rotation, so the watcher is started
        // again whenever permission is already held.
        if (canDrawOverlays()) {
            startWatcher()
        }

        // Launch setup wizard on first run
        if (savedInstanceState == null && !Settings.setupComplete(this)) {
            // Requiring a null saved state stops recreation after rotation from opening the wizard
            // a second time while setup is still incomplete.
            startActivity(Intent(this, SetupWizardActivity::class.java))
        }

        setContent {
            PriveVelTheme {
                AppListScreen(
                    canDrawOverlays = overlayGranted,
                    onRequestOverlay = { requestOverlayPermission() }
                )
            }
        }
    }

    /** Re-read on every resume, so a permission granted in settings shows on return. */
    private var overlayGranted by mutableStateOf(false)

    override fun onResume() {
        super.onResume()
        overlayGranted = canDrawOverlays()
    }

    private fun canDrawOverlays(): Boolean = android.provider.Settings.canDrawOverlays(this)

    private fun startWatcher() {
        val intent = Intent(this, FloatingService::class.java)
        // From API 26 a service started from the app must be launched with startForegroundService,
        // and the service then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Opens the system overlay permission page for this package; the launcher's callback starts
     * the watcher if permission is granted on return.
     */
    private fun requestOverlayPermission() {
        overlayPermissionLauncher.launch(
            Intent(
                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
        )
    }
}
