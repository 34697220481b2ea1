package com.privevel.companion

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.CoroutineScope

/*
 * Loads the app's icon as a 96x96 bitmap, or null when it can't be read.
 */
internal fun RememberAppIconLoader(
    context: Context,
    packageName: String,
): suspend CoroutineScope.() -> ImageBitmap? = {
    runCatching {
        // runCatching turns an unknown package or a failed draw into null; toBitmap scales any
        // icon to 96x96.
        context.packageManager
            .getApplicationIcon(packageName)
            .toBitmap(96, 96)
            .asImageBitmap()
    }.getOrNull()
}
