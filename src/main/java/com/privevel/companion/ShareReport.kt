/*
 * Builds a plain-text diagnostic report for one package and wraps it for the clipboard. build
 * writes a header line, an empty Notes line, a CONFIG block from per-package RootConfig and
 * Settings values, and a DEVICE block from Build fields, Diagnostics probes and the first display.
 * render is meant to run on build's output, because it fills the user's notes in after the literal
 * "Notes:" that build writes. Missing stored values fall back to fixed defaults, and unknown codes
 * fall back to "Auto", "?" or "off".
 */
package com.privevel.companion

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build

/**
 * "Copy diagnostic" report builder.
 *
 * The report is wrapped in a triple-backtick fence by [render].
 *
 * Layout is space-aligned monospace, not a markdown table.
 */
object ShareReport {
    /** Rules framing the report. */
    private const val TOP = "\u2500\u2500 OpenFG report \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
    private const val BOTTOM = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"

    /**
     * The full report, ready for the clipboard: [report] as built by [build],
     * re-emitted as a fenced block with the user's [notes] filled into the
     * Notes block.
     */
    fun render(report: String, notes: String): String {
        // Blank notes leave the report unchanged. Otherwise the trimmed notes go after the first
        // "Notes:" only, so later occurrences stay untouched.
        val body = if (notes.isBlank()) report
        else report.replaceFirst("Notes:", "Notes: ${notes.trim()}")
        return "```\n$body\n```"
    }

    fun build(context: Context, pkg: String, label: String): String {
        // A missing package and a null versionName both end up as "?".
        val version = runCatching {
            context.packageManager.getPackageInfo(pkg, 0).versionName
        }.getOrNull() ?: "?"

        return buildString {
            append(TOP); append('\n')
            append("Game: $label ($pkg) v$version"); append('\n')
            append("Notes:"); append('\n'); append('\n')

            append("CONFIG"); append('\n')
            configBlock(context, pkg).forEach { append("  $it"); append('\n') }
            append('\n')

            append("DEVICE"); append('\n')
            deviceBlock(context).forEach { append("  $it"); append('\n') }

            append(BOTTOM)
        }
    }

    private fun configBlock(context: Context, pkg: String): List<String> {
        val maxHz = panelMaxHz(context)
        val lines = mutableListOf<String>()

        val fg = RootConfig.readFgToggle(pkg) ?: 0
        val target = RootConfig.readTargetFps(pkg) ?: 0
        // Absent toggles count as 0. For example, fg=2 with target=60 gives "target 60 fps
        // (adaptive)", fg=3 with target=0 gives "3×", and fg 0 or 1 gives "off".
        val fgPart = when {
            fg < 2 -> "off"
            target > 0 -> "target $target fps (adaptive)"
            else -> "${fg}×"
        }
        val floorPart = if (Settings.fpsFloorEnabled(context, pkg))
            "${Settings.fpsFloor(context, pkg)} fps" else "off"
        val api = when (RootConfig.readApi(pkg)) {
            "gl" -> "OpenGL"; "vk" -> "Vulkan"; else -> "Auto"
        }
        val seen = when (RootConfig.readApiSeen(pkg)) {
            "gl" -> " (detected: GL)"; "vk" -> " (detected: VK)"; else -> ""
        }
        lines += "FG: $fgPart · floor: $floorPart · API: $api$seen"

        // Codes 2 and 3 both map to Software. Absent or unlisted codes show as Auto.
        val engine = when (RootConfig.readFlowEngine(pkg)) {
            1 -> "Hardware"; 2, 3 -> "Software"; 4 -> "Video"; else -> "Auto"
        }
        val warp = RootConfig.readWarpScale(pkg) ?: 100
        // An absent scale defaults to 100. Any value of 100 or more reads "Full", and 75 reads
        // "75%".
        val warpPart = if (warp >= 100) "Full" else "$warp%"
        val upscaler = RootConfig.readUpscaler(pkg) ?: 0
        // The upscaler code indexes this list. An out-of-range code prints "?" through getOrElse.
        val upNames = listOf("Bilinear", "Bicubic", "Bicubic+", "FSR1", "SGSR")
        // Sharpness appears only for codes 2 and up. It is shown inverted: a stored 20, which is
        // also the default, prints as "sharpness 80".
        val upSharp = if (upscaler >= 2)
            " (sharpness ${100 - (RootConfig.readUpSharp(pkg) ?: 20)})" else ""
        lines += "Engine: $engine · Flow scale: $warpPart · Upscaler: " +
            "${upNames.getOrElse(upscaler) { "?" }}$upSharp"

        lines.add(hdrLine(pkg))

        val vkGralloc = RootConfig.readVkGralloc(pkg) ?: 0
        val bqVideo = RootConfig.readBqVideo(pkg) ?: 0
        lines += "Alt VK capture: ${if (vkGralloc == 1) "ON" else "off"} · " +
            "Video playback FG: ${if (bqVideo == 1) "ON" else "off"}"

        val forceMax = if (Settings.forceMaxRefresh(context)) "ON" else "OFF"
        val thermal = if (Settings.thermalUnlock(context)) "ON" else "OFF"
        lines += "Global: force max refresh $forceMax · thermal unlock $thermal"

        lines.add(measuredLine(pkg, maxHz))
        return lines
    }

    private fun hdrLine(pkg: String): String {
        if ((RootConfig.readHdr(pkg) ?: 0) != 1) return "HDR: off"
        val pw = RootConfig.readHdrPw(pkg) ?: 203
        val boost = RootConfig.readHdrBoost(pkg) ?: 30
        // Gamma is stored in tenths, so 22 prints "2.2". A stored 0 prints "sRGB".
        val gamma = (RootConfig.readHdrGamma(pkg) ?: 22).let { if (it == 0) "sRGB" else (it / 10.0).toString() }
        val contrast = RootConfig.readHdrContrast(pkg) ?: 100
        val sat = RootConfig.readHdrSaturation(pkg) ?: 100
        var line = "HDR: ON · paperwhite $pw nit · boost $boost · gamma $gamma · " +
            "contrast $contrast · saturation $sat"
        // The peak is appended only when a value is stored.
        RootConfig.readHdrPeak(pkg)?.let { line += " · peak $it nit (manual)" }
        return line
    }

    /** Last measured fps; "not measured" when absent or older than 6 h. */
    private fun measuredLine(pkg: String, maxHz: Int): String {
        val fps = RootConfig.readFps(pkg)
        val age = RootConfig.heartbeatAgeSec(pkg)
        // Age is in seconds. Anything past 21600 (6 h), or a missing fps, gives the not-measured
        // line.
        if (fps == null || age > 6 * 3600) return "Measured: not measured — play the game with FG on, then share again"
        // Integer division truncates the age. For example, 90 gives "90 s ago", 600 gives "10 min
        // ago", and 7199 gives "1 h ago".
        val ago = when {
            age < 15 -> "live"
            age < 120 -> "$age s ago"
            age < 3600 -> "${age / 60} min ago"
            else -> "${age / 3600} h ago"
        }
        return "Measured: real ${fps.first} → presented ${fps.second} @ ${maxHz}Hz ($ago)"
    }

    private fun deviceBlock(context: Context): List<String> {
        // Without root the map is empty, so the manager reads "?", the ROM falls back to
        // Build.DISPLAY, and Zygisk falls back to the Magisk check, which then reads "none".
        val env = if (RootConfig.hasRoot()) Diagnostics.rootEnv() else emptyMap()
        val gl = Diagnostics.glProbe()
        val dm = context.getSystemService(DisplayManager::class.java)
        val display = dm?.displays?.firstOrNull()
        val disp = display?.mode
        val maxHz = panelMaxHz(context)

        // SOC_MODEL exists only from API 31 and may be unknown. In either case Build.HARDWARE is
        // used instead.
        val chip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != Build.UNKNOWN)
            Build.SOC_MODEL else Build.HARDWARE
        val miui = env["miui"].orEmpty()
        val android = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val rom = if (miui.isNotEmpty()) "MIUI/HyperOS $miui" else Build.DISPLAY
        // A zygisk_mod entry takes precedence. Otherwise only an exact "value=1" counts as Magisk
        // built-in.
        val zygisk = env["zygisk_mod"] ?: if (env["zygisk_magisk"] == "value=1") "Magisk built-in" else "none"
        // Takes the first number of the form "digits.digits" in the GL version string, e.g.
        // "OpenGL ES 3.2 …" gives "3.2". If there is no match or no probe result, it prints "?".
        val gles = gl?.version?.let { Regex("""\d+\.\d+""").find(it)?.value } ?: "?"

        return listOf(
            "PriveVel: app v${BuildConfig.VERSION_NAME} · module ${RootConfig.moduleVersion() ?: "not installed"}",
            "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}) · $chip · ${Build.SUPPORTED_ABIS.firstOrNull()}",
            "Android $android · $rom",
            "Root: ${env["mgr"] ?: "?"} · Zygisk: $zygisk",
            "GPU: ${gl?.renderer ?: "?"} · GLES $gles",
            "Panel: ${disp?.physicalWidth ?: "?"}x${disp?.physicalHeight ?: "?"} @ ${maxHz}Hz",
        )
    }

    /**
     * Both blocks call this function separately, so the CONFIG and DEVICE lines each query the
     * display.
     */
    private fun panelMaxHz(context: Context): Int {
        val display = context.getSystemService(DisplayManager::class.java)
            ?.displays?.firstOrNull() ?: return 0
        // The highest supported refresh rate is truncated, so 119.88 becomes 119. Having no
        // display, or no modes, yields 0.
        return display.supportedModes.maxOfOrNull { it.refreshRate }?.toInt() ?: 0
    }
}
