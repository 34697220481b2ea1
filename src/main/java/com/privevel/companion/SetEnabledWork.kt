package com.privevel.companion

import android.content.Context
import java.io.File

internal class SetEnabledWork(private val pkg: String, private val on: Boolean, private val context: Context) {
    /**
     * Passes the on flag and context.appSettingsScreenTmp() to RootConfig.setEnabled for pkg.
     */
    suspend operator fun invoke() { RootConfig.setEnabled(pkg, on, context.appSettingsScreenTmp()) }
}

/** Scratch file in the app cache, handed to the root write of packages.list. */
internal fun Context.appSettingsScreenTmp(): File = File(cacheDir, "packages.list")
