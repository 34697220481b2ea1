package com.privevel.companion

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Second refresh button of another step; hidden once that step is satisfied. */
@Composable
internal fun SetupRefreshSecondButton(
    satisfied: Boolean,
    scope: CoroutineScope,
    context: Context,
    status: MutableState<SetupStatus>,
) {
    // Emits nothing once satisfied, so this button disappears as soon as status reports that step
    // done.
    if (satisfied) return

    OutlinedButton(onClick = { refresh(scope, context, status) }) { Text("Refresh") }
}
