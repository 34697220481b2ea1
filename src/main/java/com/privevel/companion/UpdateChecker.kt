package com.privevel.companion

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks GitHub for a newer PriveVel release and performs the update. Talks to
 * api.github.com directly with HttpURLConnection; the system property `companion.update.url`
 * may name another latest-release URL.
 *
 * A release may carry a module .zip and/or the APK:
 *  - .zip → staged through the active root manager.
 *  - APK  → downloaded to the cache dir and installed.
 */
object UpdateChecker {
    private val API: String
        get() = System.getProperty("companion.update.url", "https://api.github.com/repos/OpenFGG/privevel-app/releases/latest")
    private const val AUTO_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
    private const val TIMEOUT_MS = 12_000

    data class Release(
        val version: String,      // e.g. "1.4"
        val notes: String,        // GitHub release body, trimmed
        val apkUrl: String?,      // .apk asset, or null if the tag has none
        val zipUrl: String?,      // module .zip asset, or null if the tag has none
    )

    sealed interface UpdateState {
        data object Idle : UpdateState
        data object Checking : UpdateState
        data class UpToDate(val current: String) : UpdateState
        data class Available(val release: Release) : UpdateState
        data class Error(val msg: String) : UpdateState
    }

    /** Version of this build. */
    fun currentVersion(): String = BuildConfig.VERSION_NAME

    /** Parsed numeric parts of a version like "1.4" or "v2.01". Non-numeric parts = 0. */
    private fun parts(v: String): List<Int> =
        v.trimStart('v', 'V').split('.').map {
            it.takeWhile { c -> c.isDigit() }.toIntOrNull() ?: 0
        }

    /** >0 if a is newer than b, 0 equal, <0 older. Handles 1.4 vs 1.10 and 2 vs 2.0. */
    fun compareVersions(a: String, b: String): Int {
        val pa = parts(a); val pb = parts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val d = pa.getOrElse(i) { 0 } - pb.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }

    fun isNewer(latest: String): Boolean = compareVersions(latest, currentVersion()) > 0

    suspend fun check(ctx: Context): UpdateState = withContext(Dispatchers.IO) {
        Settings.setLastUpdateCheck(ctx, System.currentTimeMillis())
        val rel = fetchLatest() ?: return@withContext UpdateState.Error("no network or no release found")
        if (isNewer(rel.version)) UpdateState.Available(rel) else UpdateState.UpToDate(currentVersion())
    }

    /** Rate-limit the background check: ~once every 6h. */
    fun shouldAutoCheck(ctx: Context): Boolean =
        System.currentTimeMillis() - Settings.lastUpdateCheck(ctx) > AUTO_CHECK_INTERVAL_MS

    private fun fetchLatest(): Release? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(API).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "PriveVel-Updater")
                setRequestProperty("Accept", "application/vnd.github+json")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use(BufferedReader::readText)
            parseRelease(body)
        } catch (_: Exception) {
            null   // no network / rate-limited / parse failure — silent, non-fatal
        } finally {
            conn?.disconnect()
        }
    }

    private fun parseRelease(json: String): Release? {
        val o = JSONObject(json)
        val tag = o.optString("tag_name").ifEmpty { return null }
        val notes = o.optString("body", "").trim()

        var apk: String? = null
        var zip: String? = null
        o.optJSONArray("assets")?.let { assets ->
            for (i in 0 until assets.length()) {
                val a = assets.getJSONObject(i)
                val url = a.optString("browser_download_url")
                when {
                    url.endsWith(".apk", ignoreCase = true) -> apk = url
                    url.endsWith(".zip", ignoreCase = true) -> zip = url
                }
            }
        }
        return Release(tag.trimStart('v', 'V'), notes, apk, zip)
    }

    /** Stream [url] to [dest], reporting fractional progress (-1 if length unknown). */
    private fun download(url: String, dest: File, onProgress: (Float) -> Unit): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "PriveVel-Updater")
            }
            if (conn.responseCode !in 200..299) return false
            val total = conn.contentLengthLong
            conn.inputStream.use { inp ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        onProgress(if (total > 0) done.toFloat() / total.toFloat() else -1f)
                    }
                }
            }
            true
        } catch (_: Exception) {
            dest.delete(); false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Download whatever the release carries and install it:
     *  - .zip → staged through the root manager.
     *  - .apk → installed.
     * Both may apply in one call. Runs on IO. Returns null on success (or if there was
     * nothing to do), or an error message describing what broke.
     */
    suspend fun performUpdate(
        ctx: Context,
        release: Release,
        onStatus: (String) -> Unit,
    ): String? = withContext(Dispatchers.IO) {
        val apkFile = File(ctx.cacheDir, "privevel-update.apk")
        val zipFile = File(ctx.cacheDir, "privevel-update.zip")
        try {
            // Module first.
            release.zipUrl?.let { url ->
                onStatus("Downloading module…")
                if (!download(url, zipFile) { p -> onStatus(pct("Downloading module", p)) })
                    return@withContext "module download failed"
                onStatus("Installing module…")
                val staged = RootConfig.stageModuleZip(zipFile.absolutePath)
                    ?: return@withContext "module install failed (no supported root manager?)"
                compareVersions(staged, release.version)
            }

            release.apkUrl?.let { url ->
                onStatus("Downloading app…")
                if (!download(url, apkFile) { p -> onStatus(pct("Downloading app", p)) })
                    return@withContext "app download failed"
                // Record the version being installed before the install; if the install
                // fails, clear it again since the update never applied.
                Settings.setPendingRebootVersion(ctx, release.version)
                onStatus("Installing app…")
                if (!RootConfig.installApk(apkFile.absolutePath)) {
                    Settings.setPendingRebootVersion(ctx, null)
                    return@withContext "app install failed (signature mismatch?)"
                }
            }
            null
        } finally {
            apkFile.delete()
            zipFile.delete()
        }
    }

    /** "label 73%" for determinate progress, "label" when the total length is unknown. */
    private fun pct(label: String, p: Float): String =
        if (p < 0f) label else "$label ${(p * 100).toInt()}%"
}
