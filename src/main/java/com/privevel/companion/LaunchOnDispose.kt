package com.privevel.companion

import androidx.compose.runtime.DisposableEffectResult
import kotlin.concurrent.thread

// When disposed, runs the task for `pkg` on a new background thread.
internal fun LaunchOnDispose(pkg: String) =
    object : DisposableEffectResult {
        override fun dispose() {
            // A separate thread keeps the task from blocking dispose.
            thread { PackageLaunchTask(pkg)() }
        }
    }
