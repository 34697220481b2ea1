/*
 * Builds the body of a global counter settings card and saves each change as soon as it is made.
 * Every control is bound to one of the five state holders passed in. Each handler first updates
 * its own holder, then calls push with all five holders. push reads all five values, saves each
 * one through Settings, and starts an IO coroutine on the caller's scope that hands the same
 * values to RootConfig. Because the holders are shared, every push writes the full set of
 * settings, not only the one that changed. ChipGroup and SelectChip are the layout helpers that
 * the groups and chip rows are built from.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Body of the global settings card: the on-screen counter toggle, its size, the
 * extended stats shown with it, its content and its position. Every change is pushed
 * right away.
 */
@Composable
fun ColumnScope.GlobalSettingsCardContent(
    context: Context,
    scope: CoroutineScope,
    show: MutableState<Boolean>,
    size: MutableIntState,
    pos: MutableIntState,
    total: MutableState<Boolean>,
    extMask: MutableIntState,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Show on-screen FPS counter -- title+subtitle with a trailing Switch.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width left over, so the Switch stays at the
            // end of the row however long the text is.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Show counter", style = MaterialTheme.typography.titleSmall)
                Text(
                    "The on-screen FPS readout",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(12.dp))
            // show is updated before push because push reads show.value; if the order were
            // reversed, the old value would be stored. Every group and chip below also takes
            // show.value as its enabled flag, so turning the switch off dims or disables them on
            // the next recomposition.
            Switch(
                checked = show.value,
                onCheckedChange = {
                    show.value = it
                    push(context, scope, show, size, pos, total, extMask)
                },
            )
        }

        HorizontalDivider()

        // Counter size. Dimmed when the counter is off.
        ChipGroup("Counter size", "Minimal = smaller text at 60% opacity", show.value) {
            CounterSizeOptions(context, scope, size, show, pos, total, extMask)
        }

        HorizontalDivider()

        // Extended stats to show next to FPS -- multi-select; each chip toggles its
        //    bit in extMask and pushes immediately.
        ChipGroup("Extended stats", null, show.value) {
            ExtendedStatsOptions(context, scope, extMask, show, size, pos, total)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The selected test is (mask and bit) != 0, because infix and binds tighter than !=. A
            // click XORs only its own bit, so with GPU and RAM both set, clicking RAM clears RAM
            // and leaves GPU set.
            for ((bit, label) in listOf(Settings.EXT_GPU to "GPU", Settings.EXT_RAM to "RAM", Settings.EXT_TEMP to "Temp")) {
                SelectChip(
                    selected = extMask.intValue and bit != 0,
                    enabled = show.value,
                    label = label,
                    onClick = {
                        extMask.intValue = extMask.intValue xor bit
                        push(context, scope, show, size, pos, total, extMask)
                    },
                )
            }
        }
        // A mask of 0, with no chip selected, gives the plain FPS counter.
        Text(
            "Selected info is added to the counter; none = plain FPS counter.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        HorizontalDivider()

        // Counter content, then the position of the counter on the screen.
        ChipGroup(
            "Counter content",
            "Total shows only the presented FPS; Real + total shows base / presented",
            show.value,
        ) {
            CounterContentOptions(context, scope, total, show, size, pos, extMask)
        }
        ChipGroup("Position", null, show.value) {
            PositionOptions(context, scope, pos, show, size, total, extMask)
        }
        // Bottom positions -- single-select; the chip sets pos and pushes immediately.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Single-select: a chip is marked selected only when pos equals its value. Clicking
            // the chip that is already selected sets the same value again and still pushes.
            for ((value, label) in listOf(Settings.POS_BOTTOM_LEFT to "Bottom-left", Settings.POS_BOTTOM_RIGHT to "Bottom-right")) {
                SelectChip(
                    selected = pos.intValue == value,
                    enabled = show.value,
                    label = label,
                    onClick = {
                        pos.intValue = value
                        push(context, scope, show, size, pos, total, extMask)
                    },
                )
            }
        }
    }
}

/** Stores the counter settings, then writes them to every enabled game as root. */
internal fun push(
    context: Context,
    scope: CoroutineScope,
    show: MutableState<Boolean>,
    size: MutableIntState,
    pos: MutableIntState,
    total: MutableState<Boolean>,
    extMask: MutableIntState,
) {
    // The values are copied into locals once, so the stored settings and the IO coroutine get the
    // same values even if a holder changes before the coroutine runs.
    val on = show.value; val s = size.intValue; val p = pos.intValue; val t = total.value; val m = extMask.intValue
    Settings.setCounterShow(context, on)
    Settings.setCounterSize(context, s)
    Settings.setCounterPos(context, p)
    Settings.setCounterTotalOnly(context, t)
    Settings.setCounterExtMask(context, m)
    // The root write runs on Dispatchers.IO, off the main thread. It starts only after the
    // Settings calls above, and because the job belongs to scope, cancelling that scope can stop
    // it. An exception thrown inside it goes to the scope's handler, not to the caller.
    scope.launch(Dispatchers.IO) { RootConfig.applyCounterSettingsToEnabled(on, s, p, t, m) }
}

/**
 * Thin wrapper around FilterChip with a text label. With enabled false, the chip ignores clicks.
 */
@Composable
internal fun SelectChip(selected: Boolean, enabled: Boolean, label: String, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) }, enabled = enabled)
}

/** A titled row of chips, dimmed while not [enabled]. */
@Composable
internal fun ChipGroup(title: String, subtitle: String?, enabled: Boolean, content: @Composable () -> Unit) {
    // The alpha of 0.5 only dims the group; it does not block input, so whether the controls
    // inside accept taps depends on those controls.
    Column(Modifier.alpha(if (enabled) 1f else 0.5f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        if (subtitle != null) {
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Content goes into a Row with the same 8.dp spacing used by the separate chip rows, so
        // all chip rows line up alike.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}
