/*
 * Shows a label on a single line, ending any overflow with an ellipsis instead of wrapping.
 */
package com.privevel.companion

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

// ── Ellipsis helper ──────────────────────────────────────────────────────────

@Composable
internal fun EllipsisLabel(label: String) {
    Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
