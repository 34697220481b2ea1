/*
 * Shows "Building…" while the report is being built and "Share report" otherwise.
 */
package com.privevel.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ShareButtonLabel(buildingReport: MutableState<Boolean>) {
    Text(if (buildingReport.value) "Building…" else "Share report")
}
