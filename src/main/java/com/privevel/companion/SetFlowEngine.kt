/*
 * Passes a flow engine value for one package straight to RootConfig.
 */
package com.privevel.companion

internal fun SetFlowEngine(pkg: String, v: Int) {
    RootConfig.writeFlowEngine(pkg, v)
}
