/*
 * Forwards an upscaler value for one package to RootConfig.
 */
package com.privevel.companion

internal fun SetUpscaler(pkg: String, v: Int) { RootConfig.writeUpscaler(pkg, v) }
