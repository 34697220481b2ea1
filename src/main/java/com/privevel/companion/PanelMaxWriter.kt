/*
 * Holds a package and panel maximum until invoked, then writes them through RootConfig.
 */
package com.privevel.companion

internal class PanelMaxWriter(private val pkg: String, private val panelMax: Int) {
    suspend operator fun invoke() { RootConfig.writePanelMax(pkg, panelMax) }
}
