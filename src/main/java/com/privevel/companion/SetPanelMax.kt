/*
 * Forwards the panel maximum for one package to RootConfig unchanged.
 */
package com.privevel.companion

internal fun SetPanelMax(pkg: String, panelMax: Int) {
    RootConfig.writePanelMax(pkg, panelMax)
}
