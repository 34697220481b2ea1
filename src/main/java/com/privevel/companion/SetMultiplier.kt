/*
 * Writes the multiplier as the toggle value, or 0 when off, and always resets target FPS to 0.
 */
package com.privevel.companion

internal fun SetMultiplier(pkg: String, on: Boolean, mult: Int) { RootConfig.writeFgToggle(pkg, if (on) mult else 0); RootConfig.writeTargetFps(pkg, 0) }
