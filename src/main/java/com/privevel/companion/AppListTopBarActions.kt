/*
 * Builds the top-bar actions as a RowScope lambda with three icon buttons. Two of them start
 * DiagnosticsActivity and GlobalSettingsActivity from the given context, and the third calls the
 * view model's refresh.
 */
package com.privevel.companion

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/*
 * Top-bar action icon buttons: diagnostics, global settings and refresh.
 */
internal fun AppListTopBarActions(
    context: Context,
    model: AppListViewModel,
): @Composable RowScope.() -> Unit = {
    val openDiagnostics =
        remember(context) {
            {
                // Remembered per context so the click lambda stays stable across recompositions.
                // Unlike the per-app settings launch, this start expects no result.
                context.startActivity(
                    Intent(context, DiagnosticsActivity::class.java),
                )
            }
        }
    IconButton(onClick = openDiagnostics) {
        // The contentDescription gives the icon a label that accessibility services read out.
        Icon(Icons.Filled.Insights, contentDescription = "Diagnostics")
    }
    val openGlobalSettings =
        remember(context) {
            {
                context.startActivity(
                    Intent(context, GlobalSettingsActivity::class.java),
                )
            }
        }
    IconButton(onClick = openGlobalSettings) {
        Icon(
            Icons.Filled.Settings,
            contentDescription = "Global settings",
        )
    }
    val refresh = remember(model) { model::refresh }
    IconButton(onClick = refresh) {
        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
    }
}
