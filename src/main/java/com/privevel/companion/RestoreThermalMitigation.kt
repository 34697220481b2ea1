/*
 * Hands thermal-mitigation restoration to RootConfig; it takes no arguments and returns nothing.
 */
package com.privevel.companion

suspend fun restoreThermalMitigation() {
    RootConfig.restoreThermalMitigation()
}
