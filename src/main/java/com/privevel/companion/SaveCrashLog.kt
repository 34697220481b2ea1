/*
 * Writes the text blob as UTF-8 to the given document URI on the IO dispatcher, then reports the
 * outcome in a short toast.
 */
package com.privevel.companion

import android.content.Context
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCrashLog(context: Context, uri: Uri, blob: String) {
    val ok = withContext(Dispatchers.IO) {
        runCatching {
            context.contentResolver.openOutputStream(uri)?.use { os ->
                os.write(blob.toByteArray(Charsets.UTF_8))
            }
        }.isSuccess
    }
    // Runs after withContext returns, so the toast is shown on the caller's dispatcher rather than
    // IO.
    Toast.makeText(context, if (ok) "Crash log saved" else "Save failed", Toast.LENGTH_SHORT).show()
}
