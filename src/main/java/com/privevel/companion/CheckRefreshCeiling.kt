package com.privevel.companion

/** Checks that the refresh ceiling allows [requestedHz]. */
suspend fun checkRefreshCeiling(requestedHz: Int): Boolean =
    RootConfig.assertRefreshCeiling(requestedHz)
