/*
 * Builds the report text on demand through ShareReport for one package and label.
 */
package com.privevel.companion

import android.content.Context

internal class ShareReportBuilder(
    private val context: Context,
    private val pkg: String,
    private val label: String,
) {
    suspend operator fun invoke(): String = ShareReport.build(context, pkg, label)
}
