package com.privevel.companion

/**
 * Stops [pkg] when it is running, so that the settings just made apply at its next start.
 */
internal class PackageLaunchTask(private val pkg: String) {
    operator fun invoke() {
        if (RootConfig.isRunning(pkg)) RootConfig.forceStop(pkg)
    }
}
