/*
 * Forwards an HDR setting value for one package to RootConfig.
 */
package com.privevel.companion

internal fun SetHdr(pkg: String, v: Int) { RootConfig.writeHdr(pkg, v) }
