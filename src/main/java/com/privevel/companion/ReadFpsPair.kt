/*
 * Returns RootConfig's fps pair for fg, or null when none is read.
 */
package com.privevel.companion

suspend fun readFpsPair(fg: String): Pair<Int, Int>? = RootConfig.readFps(fg)
