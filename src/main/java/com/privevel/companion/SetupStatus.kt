package com.privevel.companion

/** A snapshot of the setup checks. Every field is false until probed. */
internal data class SetupStatus(
    val checked: Boolean = false,
    val hasRoot: Boolean = false,
    val zygisk: Boolean = false,
    val module: Boolean = false,
    val overlay: Boolean = false,
    val hasSelection: Boolean = false,
)
