/*
 * Offers two mutually exclusive position chips. The chip whose value equals the position state is
 * selected, and a tap stores that value and calls push with all five settings states.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun PositionOptions(
    context: Context,
    scope: CoroutineScope,
    posState: MutableIntState,
    showState: MutableState<Boolean>,
    sizeState: MutableIntState,
    totalState: MutableState<Boolean>,
    extMaskState: MutableIntState,
) {
    listOf(
        Settings.POS_TOP_LEFT to "Top-left",
        Settings.POS_TOP_RIGHT to "Top-right",
    ).forEach { (v, label) ->
        val selected = posState.intValue == v
        val enabled = showState.value

        // Keyed on v, context and scope, so the handler is kept across recompositions. It reads
        // the states when tapped, not when built.
        val onClick = remember(v, context, scope) {
            {
                posState.intValue = v
                push(context, scope, showState, sizeState, posState, totalState, extMaskState)
            }
        }

        SelectChip(selected, enabled, label, onClick)
    }
}
