/*
 * Forwards an HDR gamma value for one package to RootConfig.
 */
package com.privevel.companion

internal fun SetHdrGamma(pkg: String, v: Int) { RootConfig.writeHdrGamma(pkg, v) }
