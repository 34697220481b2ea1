package com.privevel.companion

/** Returns whether the forced refresh rate of [hz] is still held. */
suspend fun checkRefreshForced(service: FloatingService, hz: Int): Boolean =
    RefreshForcer.assertForced(service, hz)
