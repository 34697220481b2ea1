/*
 * Lets the user pick the default or minimal counter size. Selection is a plain equality check
 * against the size state, and the chips are disabled whenever the show state is false.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CounterSizeOptions(
    context: Context,
    scope: CoroutineScope,
    sizeState: MutableIntState,
    showState: MutableState<Boolean>,
    posState: MutableIntState,
    totalState: MutableState<Boolean>,
    extMaskState: MutableIntState,
) {
    listOf(Settings.SIZE_DEFAULT to "Default", Settings.SIZE_MINIMAL to "Minimal").forEach { (v, label) ->
        val selected = sizeState.intValue == v
        val enabled = showState.value

        val onClick = remember(v, context, scope) {
            {
                // The size is stored before push runs, so push sees the new size together with the
                // current values of the other four states.
                sizeState.intValue = v
                push(context, scope, showState, sizeState, posState, totalState, extMaskState)
            }
        }

        SelectChip(selected, enabled, label, onClick)
    }
}
