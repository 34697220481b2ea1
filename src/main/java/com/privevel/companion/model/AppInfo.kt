package com.privevel.companion.model

/** An installed app and its flags. */
data class AppInfo(
    val packageName: String,
    val label: String,
    val isGame: Boolean,
    val isSystem: Boolean,
    val enabled: Boolean,
)
