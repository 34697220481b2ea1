/*
 * Writes the panel maximum, the multiplier and the target FPS for one package, in that order.
 */
package com.privevel.companion

internal fun SetTargetFps(pkg: String, panelMax: Int, mult: Int, hz: Int) {
    RootConfig.writePanelMax(pkg, panelMax)
    RootConfig.writeFgToggle(pkg, mult)
    RootConfig.writeTargetFps(pkg, hz)
}
