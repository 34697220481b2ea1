/*
 * Chooses whether the counter shows real plus total or the total alone, stored as a Boolean where
 * true means total only. A tap writes that Boolean and calls push with every settings state.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CounterContentOptions(
    context: Context,
    scope: CoroutineScope,
    totalState: MutableState<Boolean>,
    showState: MutableState<Boolean>,
    sizeState: MutableIntState,
    posState: MutableIntState,
    extMaskState: MutableIntState,
) {
    listOf(false to "Real + total", true to "Total only").forEach { (v, label) ->
        val selected = totalState.value == v
        // Disabled chips still show the current choice, because selected is computed from the
        // total state regardless of the show state.
        val enabled = showState.value

        val onClick = remember(v, context, scope) {
            {
                totalState.value = v
                push(context, scope, showState, sizeState, posState, totalState, extMaskState)
            }
        }

        SelectChip(selected, enabled, label, onClick)
    }
}
