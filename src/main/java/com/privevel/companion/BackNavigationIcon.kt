package com.privevel.companion

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Back navigation action for the global settings screen. */
@Composable
internal fun BackNavigationIcon(onBack: () -> Unit) {
    // A text chevron serves as the icon; tapping calls onBack.
    IconButton(onClick = onBack) { Text("‹") }
}
