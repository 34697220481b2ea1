package com.privevel.companion

import android.content.Context

/** Runs the setup checklist. Root is re-acquired if not yet held. */
internal suspend fun checkSetupStatus(context: Context): SetupStatus {
    // Short-circuits, so root is re-acquired only when not already held; the root-dependent checks
    // below stay false without root.
    val root = RootConfig.hasRoot() || RootConfig.reacquireRoot()
    return SetupStatus(
        true,
        root,
        root && RootConfig.zygiskActive(),
        root && RootConfig.moduleVersion() != null,
        overlayGranted(context),
        root && RootConfig.readEnabled().isNotEmpty()
    )
}
