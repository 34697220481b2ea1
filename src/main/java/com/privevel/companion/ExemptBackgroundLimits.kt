/*
 * Requests a background-limit exemption through RootConfig and returns once that call finishes.
 */
package com.privevel.companion

import kotlinx.coroutines.CoroutineScope

// Failures are deliberately ignored.
suspend fun CoroutineScope.exemptBackgroundLimits() {
    runCatching {
        RootConfig.exemptFromBackgroundLimits()
    }
}
