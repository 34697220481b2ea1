/*
 * Loads one package's stored settings through RootConfig into the caller's Compose states, mapping
 * raw values onto what the selectors offer and filling in defaults for missing entries. Invoking
 * it first switches the redirect toggle off, then fills every state. The enabled flag, the
 * FgToggle value and the target fps are returned in an array instead of being written to states.
 */
package com.privevel.companion

import androidx.compose.runtime.MutableState

internal class SettingsLoader(
    private val pkg: String,
    private val apiState: MutableState<String?>,
    private val flowEngineState: MutableState<Int>,
    private val warpScaleState: MutableState<Int>,
    private val upscalerState: MutableState<Int>,
    private val vkGrallocOnState: MutableState<Boolean>,
    private val bqVideoOnState: MutableState<Boolean>,
    private val upSharpState: MutableState<Int>,
    private val hdrOnState: MutableState<Boolean>,
    private val hdrPwState: MutableState<Int>,
    private val hdrBoostState: MutableState<Int>,
    private val hdrGammaState: MutableState<Int>,
    private val hdrCtState: MutableState<Int>,
    private val hdrSatState: MutableState<Int>,
) {
    suspend operator fun invoke(): Array<Int> {
        // After loading, the redirect toggle is always off, and it is written only when it
        // currently reads as on.
        if (RootConfig.readRedirectToggle(pkg)) {
            RootConfig.writeRedirectToggle(pkg, false)
        }
        apiState.value = RootConfig.readApi(pkg)
        // Modes 2 and 3 share the same selector entry; unknown values fall back to 0.
        RootConfig.readFlowEngine(pkg).let { m ->
            flowEngineState.value = when (m) {
                1 -> 1
                2 -> 2
                3 -> 2
                4 -> 4
                else -> 0
            }
        }
        // Snap the stored scale to the nearest supported step.
        RootConfig.readWarpScale(pkg).also { s -> warpScaleState.value = listOf(25,50,75,100).minByOrNull{ Math.abs(it - (s ?: 100)) } ?: 100 }
        RootConfig.readUpscaler(pkg).also { v -> upscalerState.value = v ?: 0 }

        // Boolean flags are on only when the stored value is exactly 1, so missing or other values
        // read as off.
        vkGrallocOnState.value = (RootConfig.readVkGralloc(pkg) ?: 0) == 1
        bqVideoOnState.value = (RootConfig.readBqVideo(pkg) ?: 0) == 1
        upSharpState.value = RootConfig.readUpSharp(pkg) ?: 20
        hdrOnState.value = (RootConfig.readHdr(pkg) ?: 0) == 1
        hdrPwState.value = RootConfig.readHdrPw(pkg) ?: 203
        hdrBoostState.value = RootConfig.readHdrBoost(pkg) ?: 30
        // Gamma is clamped to 18..26: a stored 30 loads as 26, and a missing value loads as 22.
        hdrGammaState.value = (RootConfig.readHdrGamma(pkg) ?: 22).coerceIn(18, 26)
        hdrCtState.value = RootConfig.readHdrContrast(pkg) ?: 100
        hdrSatState.value = RootConfig.readHdrSaturation(pkg) ?: 100
        // Enabled means pkg appears in the enabled list. It is encoded as 1 or 0 so it fits the
        // Int array.
        val enabled = if (RootConfig.readEnabled().contains(pkg)) 1 else 0
        return arrayOf(
            enabled,
            RootConfig.readFgToggle(pkg) ?: 0,
            RootConfig.readTargetFps(pkg) ?: 0,
        )
    }
}
