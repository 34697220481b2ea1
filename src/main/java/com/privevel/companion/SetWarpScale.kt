/*
 * Forwards a warp scale value for one package to RootConfig.
 */
package com.privevel.companion

internal fun SetWarpScale(pkg: String, v: Int) { RootConfig.writeWarpScale(pkg, v) }
