/*
 * Renders the root step: a button that tries to reacquire root off the main thread and then
 * rechecks the setup status, and, after the first try, a hint and a restart button. The rootTried
 * state is held by the caller, so the hint persists across recompositions for as long as that
 * state lives.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root access step: "Grant root access" re-acquires root via [RootConfig.reacquireRoot] and
 * refreshes the status. Once tried, it offers restarting the app so that root allowed in the
 * root manager in the meantime is applied.
 */
@Composable
internal fun SetupRootStep(
    satisfied: Boolean,
    scope: CoroutineScope,
    context: Context,
    status: MutableState<SetupStatus>,
    rootTried: MutableState<Boolean>,
) {
    // Nothing renders once root is available.
    if (satisfied) return

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Button(onClick = {
            scope.launch {
                // Reacquiring root runs on the IO dispatcher so it doesn't block the main thread,
                // and refresh follows only after it returns.
                withContext(Dispatchers.IO) { RootConfig.reacquireRoot() }
                refresh(scope, context, status)
                // This is set only after the attempt finishes, so the restart hint appears only
                // once a try has completed.
                rootTried.value = true
            }
        }) { Text("Grant root access") }

        if (rootTried.value) {
            Text(
                "Already allowed PriveVel in your root manager? Restart the app to apply.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedButton(onClick = { restartApp(context) }) { Text("Restart app") }
        }
    }
}
