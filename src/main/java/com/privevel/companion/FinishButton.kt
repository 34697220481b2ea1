package com.privevel.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Top app bar action button that finishes the wizard. */
@Composable
internal fun RowScope.FinishButton(onFinish: () -> Unit) {
    // maxLines = 1 keeps the label on a single line inside the app bar's row.
    TextButton(onClick = onFinish) { Text("Finish", maxLines = 1) }
}
