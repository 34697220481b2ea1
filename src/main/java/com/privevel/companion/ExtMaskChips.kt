/*
 * Renders API, Hz and CPU chips that each flip one flag of the shared extension mask and then pass
 * every overlay setting to push. The chips are enabled only while the show state is true.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ExtendedStatsOptions(
    context: Context,
    scope: CoroutineScope,
    extMaskState: MutableIntState,
    showState: MutableState<Boolean>,
    sizeState: MutableIntState,
    posState: MutableIntState,
    totalState: MutableState<Boolean>,
) {
    // Each chip toggles its own bit of the extension mask.
    listOf(Settings.EXT_API to "API", Settings.EXT_HZ to "Hz", Settings.EXT_CPU to "CPU").forEach { (v, label) ->
        val selected = extMaskState.intValue and v != 0
        val enabled = showState.value

        val onClick = remember(v, context, scope) {
            {
                // xor flips only this chip's bits. With API set, tapping API clears it, while
                // tapping Hz adds Hz and leaves API set.
                extMaskState.intValue = v xor extMaskState.intValue
                push(context, scope, showState, sizeState, posState, totalState, extMaskState)
            }
        }

        SelectChip(selected, enabled, label, onClick)
    }
}
