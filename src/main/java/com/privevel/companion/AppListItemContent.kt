/*
 * Builds the per-index item lambda for the lazy app list. It looks up the AppInfo at the index and
 * remembers two callbacks, one that forwards toggles to the view model and one that opens the
 * per-app settings screen. Both callbacks are then handed to AppRow.
 */
package com.privevel.companion

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.privevel.companion.model.AppInfo

/*
 * Item-row content for the app list: a toggle for the app and a tap that
 * opens its settings screen.
 */
internal fun AppListItemContent(
    items: List<AppInfo>,
    vm: AppListViewModel,
    settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val info = items[index]
    val onToggle =
        remember(vm, info) {
            {
                    // Keyed on vm and info, so the same lambda is reused across recompositions
                    // until either of them changes.
                    enabled: Boolean ->
                vm.toggle(info.packageName, enabled)
            }
        }
    val onOpen =
        remember(settingsLauncher, context, info) {
            {
                // Launching through settingsLauncher rather than startActivity lets the list
                // receive the settings activity's result.
                settingsLauncher.launch(
                    Intent(context, AppSettingsActivity::class.java).apply {
                        putExtra("package", info.packageName)
                        putExtra("label", info.label)
                    },
                )
            }
        }
    AppRow(
        info = info,
        onToggle = onToggle,
        onOpen = onOpen,
    )
}
