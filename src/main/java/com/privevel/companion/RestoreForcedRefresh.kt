package com.privevel.companion

/** Undoes the forced refresh-rate settings. */
suspend fun restoreForcedRefresh(service: FloatingService) {
    // Delegates unchanged; restoreRefresh makes the identical RefreshForcer.restore call.
    RefreshForcer.restore(service)
}
