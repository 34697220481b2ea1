/*
 * Returns RootConfig's verdict on whether the thermal unlock holds for peakHz.
 */
package com.privevel.companion

suspend fun checkThermalUnlocked(peakHz: Int): Boolean =
    RootConfig.assertThermalUnlocked(peakHz)
