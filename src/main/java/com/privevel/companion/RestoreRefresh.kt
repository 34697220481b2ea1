/*
 * Delegates to RefreshForcer.restore, the same call restoreForcedRefresh makes.
 */
package com.privevel.companion

suspend fun restoreRefresh(service: FloatingService) {
    RefreshForcer.restore(service)
}
