/*
 * Shows a Refresh button that reruns the setup check through refresh, which writes into the shared
 * status state; the button disappears once the step is satisfied.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Re-checks the setup status; hidden once the step is satisfied. */
@Composable
internal fun SetupRefreshButton(
    satisfied: Boolean,
    scope: CoroutineScope,
    context: Context,
    status: MutableState<SetupStatus>,
) {
    if (satisfied) return

    OutlinedButton(onClick = { refresh(scope, context, status) }) { Text("Refresh") }
}
