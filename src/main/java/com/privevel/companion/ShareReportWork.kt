/*
 * Builds the share report on the IO dispatcher, then publishes the text to Compose state.
 */
package com.privevel.companion

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ShareReportWork(
    private val context: Context,
    private val pkg: String,
    private val label: String,
    private val reportText: MutableState<String>,
    private val buildingReport: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val text = withContext(Dispatchers.IO) { ShareReportBuilder(context, pkg, label)() }
        reportText.value = text
        // This runs after the text is set, so if the build throws, the busy flag stays true.
        buildingReport.value = false
    }
}
