/*
 * Renders a button that opens the system screen for letting this app draw over other apps, or
 * nothing once the step is satisfied. The intent goes through the caller's launcher, so any
 * handling of the result belongs to the caller.
 */
package com.privevel.companion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Overlay permission step: launches [Settings.ACTION_MANAGE_OVERLAY_PERMISSION] for this package
 * via the wizard's `overlayLauncher`.
 */
@Composable
internal fun OverlayPermissionStep(
    satisfied: Boolean,
    overlayLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
) {
    if (satisfied) return

    // The package URI points the settings screen at this app's own entry.
    Button(onClick = {
        overlayLauncher.launch(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}"),
            ),
        )
    }) { Text("Grant overlay permission") }
}
