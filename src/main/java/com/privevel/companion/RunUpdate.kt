/*
 * Turns one install attempt into Compose state changes that a UI can observe.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.runtime.MutableState

// Installs the available release, reporting progress and failures through the given states.
internal suspend fun runUpdate(
    context: Context,
    updateState: UpdateChecker.UpdateState,
    status: MutableState<String>,
    installing: MutableState<Boolean>,
    done: MutableState<Boolean>,
) {
    // Callers must pass an Available state; any other state throws ClassCastException here.
    val release = (updateState as UpdateChecker.UpdateState.Available).release
    val result = UpdateChecker.performUpdate(context, release) { status.value = it }
    installing.value = false
    // A null result means success; otherwise it is the failure text.
    if (result != null) {
        status.value = "Update failed: $result"
    } else {
        done.value = true
    }
}
