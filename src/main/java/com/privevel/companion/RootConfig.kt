package com.privevel.companion

import android.os.Build
import com.topjohnwu.superuser.Shell
import java.io.File

/**
 * All root operations, run through libsu shells.
 */
object RootConfig {
    const val DIR = "/data/adb/privevel"
    const val FILE = "/data/adb/privevel/packages.list"
    private const val OPLUS_REFRESH_BAK = "/data/adb/privevel/oplus_refresh.bak"
    private const val OPLUS_IDX_BAK = "/data/adb/privevel/oplus_refresh_idx.bak"
    const val SETTINGS_BAK = "/data/adb/privevel/settings.prop"
    private const val BATTERY_TEMP = "/sys/class/power_supply/battery/temp"

    /**
     * Runs on first access of RootConfig, before any Shell.getShell() call here. libsu only
     * applies a default builder to shells created after it is set.
     */
    init {
        // Quiet libsu; mount-master shell with a 10 s timeout.
        Shell.enableVerboseLogging = false
        Shell.setDefaultBuilder(
            Shell.Builder.create()
                .setFlags(Shell.FLAG_MOUNT_MASTER)
                .setTimeout(10)
        )
    }

    fun hasRoot(): Boolean = Shell.getShell().isRoot

    /** Drop the cached shell and open a fresh one, returning whether it has root. */
    fun reacquireRoot(): Boolean {
        // Closing the cached shell makes the next getShell() build a new one. A root grant given
        // after the first attempt is then detected.
        try { Shell.getCachedShell()?.close() } catch (e: Exception) { /* best-effort */ }
        return Shell.getShell().isRoot
    }

    /** Back up the given settings lines to the root-owned settings file. */
    fun backupSettings(lines: List<String>, tmpFile: File): Boolean {
        // The content is staged in tmpFile and only the root shell writes under DIR. The file ends
        // up root-owned and 0600.
        tmpFile.writeText(if (lines.isEmpty()) "" else lines.joinToString("\n") + "\n")
        val r = Shell.cmd(
            "mkdir -p $DIR",
            "cp -f '${tmpFile.absolutePath}' '$SETTINGS_BAK'",
            "chown 0:0 '$SETTINGS_BAK'",
            "chmod 0600 '$SETTINGS_BAK'"
        ).exec()
        return r.isSuccess
    }

    /** Read back the settings backup (empty if absent). */
    fun readSettingsBackup(): List<String> {
        val r = Shell.cmd("cat $SETTINGS_BAK 2>/dev/null").exec()
        // Blank lines are dropped. A missing file fails the cat and gives an empty list.
        return if (r.isSuccess) r.out.filter { it.isNotEmpty() } else emptyList()
    }

    fun readEnabled(): Set<String> {
        val r = Shell.cmd("cat $FILE").exec()
        if (!r.isSuccess) return emptySet()
        // Lines are trimmed, and blank and '#' lines are dropped. A missing or unreadable file
        // yields an empty set.
        return r.out.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toSet()
    }

    fun writeEnabled(packages: Set<String>, tmpFile: File): Boolean {
        // Sorted so the same set always produces the same file. An empty set writes an empty file
        // rather than a lone newline.
        val body = packages.sorted().joinToString("\n")
        tmpFile.writeText(if (body.isEmpty()) "" else body + "\n")
        val r = Shell.cmd(
            "mkdir -p $DIR",
            "cp -f '${tmpFile.absolutePath}' '$FILE'",
            "chown 0:0 '$FILE'",
            "chmod 0644 '$FILE'"
        ).exec()
        return r.isSuccess
    }

    private fun writeToggleFile(packageName: String, name: String, value: String): Boolean {
        // Every /data/user/<N>/<pkg> directory gets the file, so all users of a multi-user device
        // see the same value. The SELinux context is read from privevel_fps, then from files/, then
        // from the package dir. This happens before mkdir or printf, because files made by root
        // would report root's context. Owner and group are copied from the package dir so the app
        // can still read what root wrote. The script's exit status is the final test, so it fails
        // only when no user had the package dir.
        val cmd = """
            wrote=0
            for d in /data/user/*/$packageName; do
                [ -d "${'$'}d" ] || continue
                fdir="${'$'}d/files"
                # Capture the app's true SELinux context from an existing app-owned
                # reference, BEFORE creating anything (a fresh root-made dir/file
                # would have the wrong context).
                ref="${'$'}fdir/privevel_fps"
                [ -f "${'$'}ref" ] || ref="${'$'}fdir"
                [ -e "${'$'}ref" ] || ref="${'$'}d"
                ctx=${'$'}(stat -c %C "${'$'}ref" 2>/dev/null)
                mkdir -p "${'$'}fdir" || continue
                f="${'$'}fdir/$name"
                printf '%s' '$value' > "${'$'}f" || continue
                chmod 0644 "${'$'}f"
                own=${'$'}(stat -c %u "${'$'}d" 2>/dev/null)
                grp=${'$'}(stat -c %g "${'$'}d" 2>/dev/null)
                [ -n "${'$'}own" ] && chown "${'$'}own:${'$'}grp" "${'$'}fdir" "${'$'}f"
                if [ -n "${'$'}ctx" ]; then chcon "${'$'}ctx" "${'$'}fdir" "${'$'}f"; else restorecon "${'$'}fdir" "${'$'}f" 2>/dev/null; fi
                wrote=1
            done
            [ "${'$'}wrote" = 1 ]
        """.trimIndent()
        return Shell.cmd(cmd).exec().isSuccess
    }

    fun writeFgToggle(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_fg", value.toString())

    fun writeTargetFps(packageName: String, hz: Int): Boolean =
        writeToggleFile(packageName, "privevel_target_fps", hz.toString())

    /** Write the panel's maximum refresh rate for the hook. */
    fun writePanelMax(packageName: String, hz: Int): Boolean =
        writeToggleFile(packageName, "privevel_panel_max", hz.toString())

    /** Read back the target fps; null = per-app file absent or unreadable. */
    fun readTargetFps(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_target_fps") ?: return null
        val out = Shell.cmd("cat '$f' 2>/dev/null").exec().out
        return out.firstOrNull()?.trim()?.toIntOrNull()
    }

    /** Flow Engine mode. */
    fun writeFlowEngine(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_flow", value.toString())

    /** Read back the last-applied Flow Engine mode; null = absent. */
    fun readFlowEngine(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_flow") ?: return null
        val out = Shell.cmd("cat '$f' 2>/dev/null").exec().out
        return out.firstOrNull()?.trim()?.toIntOrNull()
    }

    /** Game Speed warp percent. */
    fun writeWarpScale(packageName: String, pct: Int): Boolean =
        writeToggleFile(packageName, "privevel_warpscale", pct.toString())

    /** Last-applied warp percent (25..100); values 1..4 are read as denominators. */
    fun readWarpScale(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_warpscale") ?: return null
        val out = Shell.cmd("cat '$f' 2>/dev/null").exec().out
        val v = out.firstOrNull()?.trim()?.toIntOrNull() ?: return null
        // Values 1..4 are treated as denominators and turned into percents with integer division:
        // 1 → 100, 2 → 50, 3 → 33, 4 → 25. Anything else is clamped, so 10 → 25 and 200 → 100.
        return if (v in 1..4) 100 / v else v.coerceIn(25, 100)
    }

    /** Upscaler mode, 0..4. */
    fun writeUpscaler(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_upscaler", value.toString())

    /** Last-applied upscaler mode; null = absent. */
    fun readUpscaler(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_upscaler") ?: return null
        val out = Shell.cmd("cat '$f' 2>/dev/null").exec().out
        // A value outside 0..4 is clamped rather than rejected, e.g. 7 → 4.
        return out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(0, 4)
    }

    /** HDR: 0=off, 1=on. */
    fun writeHdr(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_hdr", value.toString())

    fun readHdr(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_hdr") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()
            ?.coerceIn(0, 1)
    }

    /** Vulkan gralloc colorspace setting, 0 or 1. */
    fun writeVkGralloc(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_vk_gralloc", value.toString())

    /** BufferQueue video setting, 0 or 1. */
    fun writeBqVideo(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_bq_video", value.toString())

    fun readBqVideo(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_bq_video") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(0, 1)
    }

    fun readVkGralloc(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_vk_gralloc") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(0, 1)
    }

    /**
     * The range is enforced on both write and read, so a file edited by hand still comes back as
     * 100..1000.
     */
    fun writeHdrPw(packageName: String, nits: Int): Boolean =
        writeToggleFile(packageName, "privevel_hdr_pw", nits.coerceIn(100, 1000).toString())

    fun readHdrPw(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_hdr_pw") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(100, 1000)
    }

    /** HDR boost, 0..100. */
    fun writeHdrBoost(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_hdr_boost", value.coerceIn(0, 100).toString())

    fun readHdrBoost(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_hdr_boost") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(0, 100)
    }

    /** HDR peak nits, 400..1400. */
    fun writeHdrPeak(packageName: String, nits: Int): Boolean =
        writeToggleFile(packageName, "privevel_hdr_peak", nits.coerceIn(400, 1400).toString())

    fun readHdrPeak(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_hdr_peak") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(400, 1400)
    }

    /** HDR knee, 10..100. */
    fun writeHdrKnee(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_hdr_knee", value.coerceIn(10, 100).toString())

    fun readHdrKnee(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_hdr_knee") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(10, 100)
    }

    /** HDR gamma setting. */
    fun writeHdrGamma(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_hdr_g", value.toString())

    fun readHdrGamma(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_hdr_g") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()
    }

    /** HDR contrast, 50..150%. */
    fun writeHdrContrast(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_hdr_ct", value.coerceIn(50, 150).toString())

    fun readHdrContrast(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_hdr_ct") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(50, 150)
    }

    /** HDR saturation, 50..150%. */
    fun writeHdrSaturation(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_hdr_sat", value.coerceIn(50, 150).toString())

    fun readHdrSaturation(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_hdr_sat") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(50, 150)
    }

    /** Upscaler sharpening strength; read back as 0..100. */
    fun writeUpSharp(packageName: String, value: Int): Boolean =
        writeToggleFile(packageName, "privevel_upsharp", value.toString())

    fun readUpSharp(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_upsharp") ?: return null
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim()?.toIntOrNull()?.coerceIn(0, 100)
    }

    /** Encoder spike toggle; writes all three related files even if one fails. */
    fun writeEncSpike(packageName: String, on: Boolean): Boolean {
        // Each write runs in its own statement before the results are combined, so a failure in
        // one does not skip the other two.
        val spike = writeToggleFile(packageName, "privevel_encspike", if (on) "1" else "0")
        val hi = writeToggleFile(packageName, "privevel_enc_hi", if (on) "9999" else "0")
        val qcomme = writeToggleFile(packageName, "privevel_qcomme", if (on) "1" else "0")
        return spike && hi && qcomme
    }

    fun readEncSpike(pkg: String): Boolean {
        val f = newestAcrossUsers(pkg, "privevel_encspike") ?: return false
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out.firstOrNull()?.trim() == "1"
    }

    fun writeRedirectToggle(packageName: String, enabled: Boolean): Boolean =
        writeToggleFile(packageName, "privevel_redirect", if (enabled) "1" else "0")

    /** In-game counter look prefs. */
    fun writeCounterSettings(packageName: String, show: Boolean, size: Int, pos: Int,
                             totalOnly: Boolean, extMask: Int): Boolean {
        // Infix `and` does not short-circuit. All five files are written even after an earlier
        // write fails, and the result is false if any one failed.
        var ok = writeToggleFile(packageName, "privevel_counter", if (show) "1" else "0")
        ok = ok and writeToggleFile(packageName, "privevel_counter_size", size.toString())
        ok = ok and writeToggleFile(packageName, "privevel_counter_pos", pos.toString())
        ok = ok and writeToggleFile(packageName, "privevel_counter_total", if (totalOnly) "1" else "0")
        ok = ok and writeToggleFile(packageName, "privevel_counter_ext", extMask.toString())
        return ok
    }

    /** Apply counter prefs to every currently-enabled app. */
    fun applyCounterSettingsToEnabled(show: Boolean, size: Int, pos: Int,
                                      totalOnly: Boolean, extMask: Int): Boolean {
        var ok = true
        for (pkg in readEnabled()) {
            // One failing package does not stop the rest. The result is false if any package
            // failed.
            if (!writeCounterSettings(pkg, show, size, pos, totalOnly, extMask)) ok = false
        }
        return ok
    }

    private var tempStatPaths: List<String> = emptyList()
    private var statPathsProbed = false
    private var gpuStatPath: String? = null

    /** Samsung: thermal overrides are never applied or restored. */
    private val thermalUnsafeVendor: Boolean by lazy {
        // Evaluated once. Build.MANUFACTURER does not change at runtime.
        Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    }

    /** Resolve the GPU-busy node and temperature nodes once per process (paths vary by SoC). */
    private fun probeStatPaths() {
        // The flag is set before the probe runs, so a probe that finds nothing is not repeated.
        // The GPU path then stays null and the temperature list stays empty for the life of the
        // process.
        if (statPathsProbed) return
        statPathsProbed = true
        val probe = """
            for p in /sys/class/kgsl/kgsl-3d0/gpu_busy_percentage \
                     /sys/kernel/ged/hal/gpu_utilization \
                     /sys/class/devfreq/*mali*/load /sys/class/devfreq/*gpu*/load; do
                [ -r "${'$'}p" ] && { echo "GPU ${'$'}p"; break; }
            done
            # Temp = BATTERY temp: the number users
            # recognize as "phone temperature" (silicon zones read 90°C under load and
            # alarmed people). Silicon zones only if a device exposes no battery sensor.
            if [ -r $BATTERY_TEMP ]; then
                echo "TMP $BATTERY_TEMP"
            else
                for z in /sys/class/thermal/thermal_zone*; do
                    t=${'$'}(cat "${'$'}z/type" 2>/dev/null)
                    case "${'$'}t" in
                        *cpu*|*soc*|*tsens*|*mtktscpu*|*gpu*) echo "TMP ${'$'}z/temp";;
                    esac
                done
            fi
        """.trimIndent()
        val out = Shell.cmd(probe).exec().out
        val tmps = mutableListOf<String>()
        for (line in out) {
            when {
                // The probe script breaks after the first readable GPU node, so at most one GPU
                // line arrives.
                line.startsWith("GPU ") -> gpuStatPath = line.removePrefix("GPU ").trim()
                line.startsWith("TMP ") -> tmps.add(line.removePrefix("TMP ").trim())
            }
        }
        // At most 32 temperature nodes, which bounds the cat command built in readSysStatsRaw.
        tempStatPaths = tmps.take(32)
    }

    /** Host-stat sample: CPU ticks, RAM/GPU percent (-1 = unknown), temperature °C (-999 = none). */
    data class SysStatsRaw(val cpu: CpuTicks?, val ramPct: Int, val gpuPct: Int, val tempC: Int)
    data class CpuTicks(val busy: Long, val total: Long)

    /** Sample the stats selected by [mask]; null when nothing was requested or read. */
    fun readSysStatsRaw(mask: Int): SysStatsRaw? {
        probeStatPaths()
        val gpuPath = gpuStatPath
        val temps = tempStatPaths
        val sb = StringBuilder()
        /**
         * Mask bits: 4 = CPU, 16 = RAM, 8 = GPU, 32 = temperature. The GPU and temperature bits
         * only take effect when the probe found a path.
         */
        if (mask and Settings.EXT_CPU != 0) sb.append("echo \"CPU \$(head -1 /proc/stat)\"\n")
        if (mask and Settings.EXT_RAM != 0) sb.append("echo \"MEM \$(grep -m1 MemTotal /proc/meminfo) \$(grep -m1 MemAvailable /proc/meminfo)\"\n")
        if (gpuPath != null && mask and Settings.EXT_GPU != 0) sb.append("echo \"GPU \$(cat '$gpuPath' 2>/dev/null)\"\n")
        // Highest reading across all temperature nodes.
        if (temps.isNotEmpty() && mask and Settings.EXT_TEMP != 0) sb.append("echo \"TMP \$(cat ${temps.joinToString(" ")} 2>/dev/null | sort -n | tail -1)\"\n")
        val script = sb.toString()
        /**
         * Nothing requested, or no usable path for the requested bits, returns null without
         * opening a shell command.
         */
        if (script.isEmpty()) return null
        val out = Shell.cmd(script).exec().out
        var cpu: CpuTicks? = null
        /**
         * These are the sentinels that SysStatsRaw documents. -1 is unknown for RAM and GPU, and
         * -999 is no temperature.
         */
        var ram = -1; var gpu = -1; var temp = -999
        for (line in out) {
            when {
                line.startsWith("CPU cpu") -> {
                    val parts = line.removePrefix("CPU cpu").trim()
                        .split(Regex("\\s+")).mapNotNull { it.toLongOrNull() }
                    if (parts.size >= 5) {
                        // /proc/stat cpu fields are cumulative ticks since boot: user nice system
                        // idle iowait irq softirq steal. Only the first eight are summed. For "cpu
                        // 100 0 50 800 50 0 0 0", total is 1000 and idle is 800 + 50 = 850, so
                        // busy is 150.
                        val total = parts.take(8).sum()
                        // iowait counts as idle. It is optional here because only five fields are
                        // required above.
                        val idle = parts[3] + (parts.getOrNull(4) ?: 0L)
                        cpu = CpuTicks(total - idle, total)
                    }
                }
                line.startsWith("MEM ") -> {
                    // Takes every digit run on the line. For "MEM MemTotal: 8000000 kB
                    // MemAvailable: 2000000 kB" that is [8000000, 2000000]. If MemAvailable is
                    // missing, only one number is found and ram stays -1.
                    val kb = Regex("(\\d+)").findAll(line)
                        .map { it.value.toLong() }.toList()
                    // Used percent = (total - available) / total. With 8000000 and 2000000 that
                    // gives 75.
                    if (kb.size >= 2 && kb[0] > 0) ram = (100.0 * (kb[0] - kb[1]) / kb[0]).toInt().coerceIn(0, 100)
                }
                line.startsWith("GPU ") -> Regex("(\\d+)").find(line.removePrefix("GPU "))
                    ?.value?.toIntOrNull()?.let { gpu = it.coerceIn(0, 100) }
                line.startsWith("TMP ") -> Regex("(-?\\d+)").find(line.removePrefix("TMP "))
                    ?.value?.toIntOrNull()?.let {
                        // The battery sensor reports tenths: 350 → 35, 150 → 15. Thermal zones'
                        // units are guessed from magnitude: millidegrees 45000 → 45, a plain 45
                        // stays 45, and values between 200 and 999 are read as tenths.
                        temp = when {
                            temps.first() == BATTERY_TEMP -> Math.round(it / 10.0).toInt()
                            // Millidegrees, then tenths of a degree, else whole degrees.
                            it >= 1000 || it <= -1000 -> Math.round(it / 1000.0).toInt()
                            it >= 200 || it <= -200 -> Math.round(it / 10.0).toInt()
                            else -> it
                        }
                    }
            }
        }
        /**
         * Null only when every field is still at its sentinel.
         */
        return if (cpu != null || ram >= 0 || gpu >= 0 || temp > -999) SysStatsRaw(cpu, ram, gpu, temp) else null
    }

    /** Write the stats line for the overlay; an unknown temperature is written as -1. */
    fun writeSysStats(packageName: String, cpuPct: Int, gpuPct: Int, ramPct: Int, tempC: Int): Boolean =
        writeToggleFile(
            packageName, "privevel_stats",
            "cpu=$cpuPct gpu=$gpuPct ram=$ramPct temp=${if (tempC <= -999) -1 else tempC}"
        )

    /** Minimum fps floor. */
    fun writeFpsFloor(packageName: String, fps: Int): Boolean =
        writeToggleFile(packageName, "privevel_fg_min_fps", fps.toString())

    /** Arm diagnostics: clear the last log, then set the flag. */
    fun armDiagnostic(packageName: String): Boolean {
        // The old log is deleted before the flag is set, so a reader cannot mistake the previous
        // run's log for the new one.
        deleteToggleFile(packageName, "privevel_diag_log")
        return writeToggleFile(packageName, "privevel_diag", "1")
    }

    /** Disarm diagnostics; the log is kept. */
    fun disarmDiagnostic(packageName: String) {
        writeToggleFile(packageName, "privevel_diag", "0")
    }

    /** Last diagnostic log lines; empty if absent. */
    fun readDiagLog(pkg: String): List<String> {
        val f = newestAcrossUsers(pkg, "privevel_diag_log") ?: return emptyList()
        return Shell.cmd("cat '$f' 2>/dev/null").exec().out
    }

    /** Diagnostic log + its file mtime (epoch s) in one call. */
    fun lastDiagLog(pkg: String): Pair<List<String>, Long>? {
        val f = newestAcrossUsers(pkg, "privevel_diag_log") ?: return null
        val out = Shell.cmd("stat -c %Y '$f' 2>/dev/null; echo '@@@'; cat '$f' 2>/dev/null").exec().out
        val sep = out.indexOf("@@@")
        if (sep < 0) return null
        val mtime = out.getOrNull(0)?.trim()?.toLongOrNull() ?: 0L
        val lines = out.drop(sep + 1).filter { it.isNotBlank() }
        // An existing but empty or blank-only log returns null, the same as a missing one.
        return if (lines.isEmpty()) null else lines to mtime
    }

    /**
     * Best-effort crash report: kernel log GPU fault records and driver lines, pstore records
     * from the previous boot, the logcat crash buffer, a filtered logcat tail and the newest
     * tombstone paths. A missing source just yields an empty section.
     */
    fun harvestCrashLog(pkg: String): String {
        // [mmu] lines are filtered out so they don't push the relevant lines out of the tail.
        val dmesgMali = Shell.cmd(
            "dmesg 2>/dev/null | grep -E 'mali|kbase' | grep -v '\\[mmu\\]' | tail -160"
        ).exec().out
        // Each match is shown with four lines of context before and eight after, so the fault's
        // register dump is kept.
        val dmesgFaults = Shell.cmd(
            "dmesg 2>/dev/null | grep -v '\\[mmu\\]' | grep -B4 -A8 -E " +
            "'CS_FAULT|AS_FAULT|GPU_FAULT|MCU_FAULT|EXCEPTION_TYPE|Unhandled Page' | tail -120"
        ).exec().out
        // pstore holds records kept from the previous boot, so this section can show a crash that
        // forced a reboot.
        val pstoreRamoops = Shell.cmd(
            "cat /sys/fs/pstore/console-ramoops* /sys/fs/pstore/dmesg-ramoops* 2>/dev/null " +
            "| grep -iE 'kgsl|adreno|mali|kbase|panic|watchdog|hung task|BUG:|Unable to handle|lockup|deadlock' | tail -100"
        ).exec().out
        val pstoreConsole = Shell.cmd(
            "cat /sys/fs/pstore/console-ramoops* 2>/dev/null | tail -40"
        ).exec().out
        val crash = Shell.cmd("logcat -b crash -d -t 400 2>/dev/null").exec().out
        val logcat = Shell.cmd(
            "logcat -d -t 600 2>/dev/null | grep -iE 'mali|vulkan|DEBUG|tombstone|$pkg' | tail -120"
        ).exec().out
        val tombstones = Shell.cmd(
            "ls -t /data/tombstones/tombstone_* 2>/dev/null | head -3"
        ).exec().out
        return buildString {
            appendLine("== dmesg (GPU fault records) ==")
            if (dmesgFaults.isEmpty()) appendLine("(no explicit fault record in the kernel log)")
            dmesgFaults.forEach { appendLine(it) }
            appendLine()
            appendLine("== dmesg (mali/kbase driver) ==")
            if (dmesgMali.isEmpty()) appendLine("(none — kernel log empty or no driver line; capture BEFORE reboot)")
            dmesgMali.forEach { appendLine(it) }
            appendLine()
            appendLine("== pstore (previous boot — survives a forced reboot) ==")
            if (pstoreRamoops.isEmpty() && pstoreConsole.isEmpty())
                appendLine("(no pstore record — ramoops not enabled on this kernel, or clean boot)")
            pstoreRamoops.forEach { appendLine(it) }
            if (pstoreConsole.isNotEmpty()) {
                appendLine("-- last console lines before the reboot --")
                pstoreConsole.forEach { appendLine(it) }
            }
            appendLine()
            appendLine("== logcat crash buffer ==")
            if (crash.isEmpty()) appendLine("(none — no crash recorded in this boot)")
            crash.forEach { appendLine(it) }
            appendLine()
            appendLine("== logcat tail (mali/vulkan/$pkg) ==")
            logcat.forEach { appendLine(it) }
            appendLine()
            appendLine("== tombstones (pull these files separately if present) ==")
            tombstones.forEach { appendLine(it) }
        }
    }

    fun forceStop(pkg: String) {
        Shell.cmd("am force-stop $pkg").exec()
    }

    /** pidof-based running check: `pidof -s` prints a pid iff the app is running. */
    fun isRunning(pkg: String): Boolean =
        Shell.cmd("pidof -s $pkg 2>/dev/null").exec().out.firstOrNull()?.trim()?.isNotEmpty() == true

    /** Module version from module.prop, or null if unreadable. */
    fun moduleVersion(): String? =
        Shell.cmd("sed -n 's/^version=//p' /data/adb/modules/privevel/module.prop 2>/dev/null")
            .exec().out.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

    /** Copy the APK to /data/local/tmp and install it as root, then remove the copy. */
    fun installApk(localPath: String): Boolean {
        // `|| exit 1` stops the script before pm install when the copy fails; a failed pm install
        // removes the copy and fails the script.
        val r = Shell.cmd(
            "cp -f '$localPath' '/data/local/tmp/privevel-update.apk' || exit 1",
            "chmod 0644 '/data/local/tmp/privevel-update.apk'",
            "pm install -r '/data/local/tmp/privevel-update.apk' || { rm -f '/data/local/tmp/privevel-update.apk'; exit 1; }",
            "rm -f '/data/local/tmp/privevel-update.apk'"
        ).exec()
        return r.isSuccess
    }

    /** Install the module zip through whichever root manager is present (KernelSU, Magisk or
     *  APatch). Returns the staged version (or the live one if none is staged), or null on
     *  failure. */
    fun stageModuleZip(localPath: String): String? {
        // The copy failing, any install command failing, or no root manager being found (exit 2)
        // all make isSuccess false and return null. The zip copy is removed on every path.
        val r = Shell.cmd(
            """
            cp -f '$localPath' '/data/local/tmp/privevel-update.zip' || exit 1
            if [ -x /data/adb/ksu/bin/ksud ]; then
                /data/adb/ksu/bin/ksud module install '/data/local/tmp/privevel-update.zip' || { rm -f '/data/local/tmp/privevel-update.zip'; exit 1; }
            elif command -v magisk >/dev/null 2>&1; then
                magisk --install-module '/data/local/tmp/privevel-update.zip' || { rm -f '/data/local/tmp/privevel-update.zip'; exit 1; }
            elif [ -x /data/adb/magisk/magisk ]; then
                /data/adb/magisk/magisk --install-module '/data/local/tmp/privevel-update.zip' || { rm -f '/data/local/tmp/privevel-update.zip'; exit 1; }
            elif [ -x /data/adb/ap/bin/apd ]; then
                /data/adb/ap/bin/apd module install '/data/local/tmp/privevel-update.zip' || { rm -f '/data/local/tmp/privevel-update.zip'; exit 1; }
            else
                rm -f '/data/local/tmp/privevel-update.zip'; exit 2
            fi
            rm -f '/data/local/tmp/privevel-update.zip'
            # Report the staged (pending-apply) version if present, else the live one.
            v=$(sed -n 's/^version=//p' /data/adb/modules_update/privevel/module.prop 2>/dev/null)
            [ -n "${'$'}v" ] || v=$(sed -n 's/^version=//p' /data/adb/modules/privevel/module.prop 2>/dev/null)
            echo "STAGED ${'$'}v"
        """.trimIndent()
        ).exec()
        if (!r.isSuccess) return null
        val staged = r.out.firstOrNull { it.startsWith("STAGED ") } ?: return null
        // An empty version after a successful install still returns null.
        return staged.removePrefix("STAGED ").trim().ifEmpty { null }
    }

    /**
     * submit() does not wait for a result, since the device goes down while the command runs.
     */
    fun reboot() {
        // Flush filesystems before rebooting.
        Shell.cmd("sync; setprop sys.powerctl reboot").submit()
    }

    /** True if an enabled, not-to-be-removed module provides Zygisk, or Magisk's built-in
     *  Zygisk setting is on. */
    fun zygiskActive(): Boolean {
        val out = Shell.cmd(
            """
            for d in /data/adb/modules/*; do
                [ -d "${'$'}d" ] || continue
                [ -f "${'$'}d/disable" ] && continue
                [ -f "${'$'}d/remove" ] && continue
                id=$(basename "${'$'}d")
                case "${'$'}id" in zygisksu|rezygisk|zygisknext) echo yes; break;; esac
                grep -qi "implementation of zygisk" "${'$'}d/module.prop" 2>/dev/null && { echo yes; break; }
            done
            [ "${'$'}(magisk --sqlite "SELECT value FROM settings WHERE key='zygisk'" 2>/dev/null)" = "value=1" ] && echo yes
        """.trimIndent()
        ).exec().out
        // "yes" can be printed twice, once from the module loop and once from the Magisk setting.
        // Any occurrence counts.
        return out.any { it.trim() == "yes" }
    }

    /**
     * The trailing true makes the script succeed even when no file existed.
     */
    private fun deleteToggleFile(packageName: String, name: String): Boolean {
        val cmd = """
            for f in /data/user/*/$packageName/files/$name; do
                [ -f "${'$'}f" ] && rm -f "${'$'}f"
            done
            true
        """.trimIndent()
        return Shell.cmd(cmd).exec().isSuccess
    }

    /** Write an API override: "gl" | "vk" | null (null deletes the file = auto). */
    fun writeApiOverride(packageName: String, api: String?): Boolean =
        when (api) {
            // A null api deletes the file in every user, which readApi reports as auto (null).
            null -> deleteToggleFile(packageName, "privevel_api")
            else -> writeToggleFile(packageName, "privevel_api", api)
        }

    /** Override in effect ("gl"/"vk"), or null for auto or missing/invalid. */
    fun readApi(pkg: String): String? {
        val f = newestAcrossUsers(pkg, "privevel_api") ?: return null
        val out = Shell.cmd("cat '$f' 2>/dev/null").exec().out
        val v = out.firstOrNull()?.trim() ?: return null
        return when {
            // Only the first letter is checked, so "gles" reads as "gl" and "vulkan" as "vk".
            // Anything else counts as auto.
            v.startsWith("g") -> "gl"
            v.startsWith("v") -> "vk"
            else -> null
        }
    }

    /** Last API the game was observed using ("gl"/"vk"), or null if never written. */
    fun readApiSeen(pkg: String): String? {
        val f = newestAcrossUsers(pkg, "privevel_api_seen") ?: return null
        val out = Shell.cmd("cat '$f' 2>/dev/null").exec().out
        val v = out.firstOrNull()?.trim() ?: return null
        return when {
            v.startsWith("g") -> "gl"
            v.startsWith("v") -> "vk"
            else -> null
        }
    }

    // Pick whichever file of this name was written most recently (mtime) across
    // /data/user/<N>/<pkg>/files.
    private fun newestAcrossUsers(pkg: String, name: String): String? {
        // Strict -gt, so on equal mtimes the first match in glob order wins. A file whose mtime
        // reads as 0, or whose stat fails and falls back to 0, is never chosen. With no match the
        // script echoes an empty line, and that maps to null below.
        val out = Shell.cmd(
            """
            best=""; bestm=0
            for f in /data/user/*/$pkg/files/$name; do
                [ -f "${'$'}f" ] || continue
                m=${'$'}(stat -c %Y "${'$'}f" 2>/dev/null || echo 0)
                if [ "${'$'}m" -gt "${'$'}bestm" ]; then bestm=${'$'}m; best="${'$'}f"; fi
            done
            echo "${'$'}best"
        """.trimIndent()
        ).exec().out
        return out.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Seconds since the hook last touched privevel_fps (newest mtime across users);
     * Long.MAX_VALUE if unreadable.
     */
    fun heartbeatAgeSec(pkg: String): Long {
        // With no privevel_fps under any user, best stays 0. The result is then the current epoch
        // seconds, a very large age, not Long.MAX_VALUE. Long.MAX_VALUE is returned only when the
        // output does not parse.
        val out = Shell.cmd(
            """
            best=0
            for f in /data/user/*/$pkg/files/privevel_fps; do
                [ -f "${'$'}f" ] || continue
                m=${'$'}(stat -c %Y "${'$'}f" 2>/dev/null || echo 0)
                [ "${'$'}m" -gt "${'$'}best" ] && best=${'$'}m
            done
            echo ${'$'}(( $(date +%s) - best ))
        """.trimIndent()
        ).exec().out
        return out.firstOrNull()?.trim()?.toLongOrNull() ?: Long.MAX_VALUE
    }

    /** Parse "real=<N> presented=<M>". null means no stats yet. */
    fun readFps(pkg: String): Pair<Int, Int>? {
        val f = newestAcrossUsers(pkg, "privevel_fps") ?: return null
        val out = Shell.cmd("cat '$f' 2>/dev/null").exec().out
        val line = out.firstOrNull()?.trim() ?: return null
        // Expects "real=60 presented=120", which gives (60, 120). presented must be the last
        // token, because everything after "presented=" has to parse as an integer.
        val real = line.substringAfter("real=").substringBefore(" ").toIntOrNull() ?: return null
        val pres = line.substringAfter("presented=").toIntOrNull() ?: return null
        return real to pres
    }

    /** Read the frame-generation toggle back; null = absent or unreadable. */
    fun readFgToggle(pkg: String): Int? {
        val f = newestAcrossUsers(pkg, "privevel_fg") ?: return null
        val out = Shell.cmd("cat '$f' 2>/dev/null").exec().out
        return out.firstOrNull()?.trim()?.toIntOrNull()
    }

    /** Redirect toggle; false when absent. */
    fun readRedirectToggle(pkg: String): Boolean {
        val f = newestAcrossUsers(pkg, "privevel_redirect") ?: return false
        val out = Shell.cmd("cat '$f' 2>/dev/null").exec().out
        return out.firstOrNull()?.trim() == "1"
    }

    /**
     * Read-modify-write of the whole list. Adding a package already present or removing an absent
     * one still rewrites the file.
     */
    fun setEnabled(pkg: String, enable: Boolean, tmpFile: File): Boolean {
        val cur = readEnabled().toMutableSet()
        if (enable) cur.add(pkg) else cur.remove(pkg)
        return writeEnabled(cur, tmpFile)
    }

    /** Whitelist this app from Doze and allow it to run in the background. */
    fun exemptFromBackgroundLimits() {
        // The package is this app's own id, so these exemptions only ever apply to this app.
        Shell.cmd(
            "dumpsys deviceidle whitelist +${BuildConfig.APPLICATION_ID}",
            "cmd appops set ${BuildConfig.APPLICATION_ID} RUN_ANY_IN_BACKGROUND allow",
        ).exec()
    }

    /** Raise MIUI's miui_refresh_rate and peak_refresh_rate to [hz] when they are set below it.
     *  Only raises; returns whether anything was changed. */
    fun assertRefreshCeiling(hz: Int): Boolean {
        // ${v%%.*} keeps the integer part, so "120.0" compares as 120. A non-numeric value fails
        // the test quietly because of 2>/dev/null and is left as it is. A key is only written when
        // 0 < value < hz.
        val script = """
            fixed=0
            v=${'$'}(settings get secure miui_refresh_rate 2>/dev/null)
            if [ -n "${'$'}v" ] && [ "${'$'}v" != "null" ] &&
               [ "${'$'}{v%%.*}" -gt 0 ] 2>/dev/null && [ "${'$'}{v%%.*}" -lt "$hz" ] 2>/dev/null; then
                settings put secure miui_refresh_rate $hz && fixed=1
            fi
            v=${'$'}(settings get system peak_refresh_rate 2>/dev/null)
            case "${'$'}v" in
                ""|null) ;;
                *) if [ "${'$'}{v%%.*}" -gt 0 ] 2>/dev/null && [ "${'$'}{v%%.*}" -lt "$hz" ] 2>/dev/null; then
                       settings put system peak_refresh_rate $hz && fixed=1
                   fi ;;
            esac
            echo fixed=${'$'}fixed
        """.trimIndent()
        val out = Shell.cmd(script).exec().out
        // True when either key was raised. The script prints fixed=1 only after a successful
        // settings put.
        return out.any { it.trim() == "fixed=1" }
    }

    /**
     * Force the refresh rate to [hz]. On OPLUS devices (oplus_customize_screen_refresh_rate
     * set) the mode index and the system refresh keys are set, with the original values
     * backed up once; elsewhere peak_refresh_rate is raised and min_refresh_rate pinned to
     * [hz]. Returns whether anything was changed.
     */
    fun assertRefreshForced(hz: Int): Boolean {
        // A non-positive rate changes nothing and reports false.
        if (hz <= 0) return false
        // OPLUS mapping: hz ≥ 110 selects index 3, 85..109 selects 1, and below 85 leaves the
        // index alone. Both backups are written only when absent. The first original values
        // therefore survive repeated calls until restoreRefreshForced removes them. On OPLUS the
        // three system refresh keys are set to 1, not to hz.
        val script = """
            fixed=0
            op=${'$'}(settings get secure oplus_customize_screen_refresh_rate 2>/dev/null)
            if [ -n "${'$'}op" ] && [ "${'$'}op" != "null" ]; then
                tgt=
                if [ "$hz" -ge 110 ]; then tgt=3; elif [ "$hz" -ge 85 ]; then tgt=1; fi
                if [ -n "${'$'}tgt" ] && [ "${'$'}op" != "${'$'}tgt" ]; then
                    [ -f "$OPLUS_REFRESH_BAK" ] || echo "${'$'}op" > "$OPLUS_REFRESH_BAK"
                    settings put secure oplus_customize_screen_refresh_rate ${'$'}tgt && fixed=1
                fi
                if [ ! -f "$OPLUS_IDX_BAK" ]; then
                    for k in peak_refresh_rate min_refresh_rate user_refresh_rate; do
                        echo "${'$'}k=${'$'}(settings get system ${'$'}k 2>/dev/null)" >> "$OPLUS_IDX_BAK"
                    done
                fi
                for k in peak_refresh_rate min_refresh_rate user_refresh_rate; do
                    v=${'$'}(settings get system ${'$'}k 2>/dev/null)
                    if [ "${'$'}v" != "1" ]; then
                        settings put system ${'$'}k 1 && fixed=1
                    fi
                done
            else
                v=${'$'}(settings get system peak_refresh_rate 2>/dev/null)
                case "${'$'}v" in
                    ""|null) ;;
                    *) if [ "${'$'}{v%%.*}" -gt 0 ] 2>/dev/null && [ "${'$'}{v%%.*}" -lt "$hz" ] 2>/dev/null; then
                           settings put system peak_refresh_rate $hz && fixed=1
                       fi ;;
                esac
                v=${'$'}(settings get system min_refresh_rate 2>/dev/null)
                case "${'$'}{v%%.*}" in
                    "$hz") ;;
                    *) settings put system min_refresh_rate $hz && fixed=1 ;;
                esac
            fi
            echo fixed=${'$'}fixed
        """.trimIndent()
        val out = Shell.cmd(script).exec().out
        return out.any { it.trim() == "fixed=1" }
    }

    /** Remove min_refresh_rate and restore the OPLUS refresh values from their backups. */
    fun restoreRefreshForced() {
        // min_refresh_rate is deleted even where it was never set. Backed-up keys whose value was
        // empty or "null" are deleted rather than written back. Each backup file is removed after
        // use, so the next forced call captures fresh originals.
        Shell.cmd(
            "settings delete system min_refresh_rate\n" +
            "if [ -f \"$OPLUS_IDX_BAK\" ]; then\n" +
            "    while IFS='=' read -r k v; do\n" +
            "        [ -n \"${'$'}k\" ] || continue\n" +
            "        case \"${'$'}v\" in\n" +
            "            \"\"|null) settings delete system \"${'$'}k\" ;;\n" +
            "            *) settings put system \"${'$'}k\" \"${'$'}v\" ;;\n" +
            "        esac\n" +
            "    done < \"$OPLUS_IDX_BAK\"\n" +
            "    rm -f \"$OPLUS_IDX_BAK\"\n" +
            "fi\n" +
            "if [ -f \"$OPLUS_REFRESH_BAK\" ]; then\n" +
            "    settings put secure oplus_customize_screen_refresh_rate \"${'$'}(cat \"$OPLUS_REFRESH_BAK\")\"\n" +
            "    rm -f \"$OPLUS_REFRESH_BAK\"\n" +
            "fi"
        ).exec()
    }

    /** SurfaceFlinger transaction 1035 with mode [id]. Returns whether it was accepted
     *  (exceptions arrive as output lines). */
    fun sfSetMode(id: Int): Boolean =
        Shell.cmd("service call SurfaceFlinger 1035 i32 $id 2>&1").exec().let { r ->
            r.isSuccess && r.out.none { it.contains("Exception", true) || it.contains("does not exist") }
        }

    /** Lift thermal mitigation: set thermal_limit_refresh_rate to [panelMaxHz] where present,
     *  stop the init thermal services and override the thermal status to 0. Skipped entirely
     *  on Samsung. Returns whether anything was changed. */
    fun assertThermalUnlocked(panelMaxHz: Int): Boolean {
        // The Samsung check makes this a no-op there. restoreThermalMitigation has the same early
        // return, so the two always stay paired.
        if (thermalUnsafeVendor) return false
        // Only init services whose name contains "therm" are stopped, and names matching hal or
        // hardware are excluded. The status override is skipped when it is already in force at 0,
        // so repeated calls report false once everything is in place.
        val script = """
            fixed=0
            ${if (panelMaxHz > 0) """
            v=${'$'}(settings get system thermal_limit_refresh_rate 2>/dev/null)
            if [ -n "${'$'}v" ] && [ "${'$'}v" != "null" ] && [ "${'$'}v" != "$panelMaxHz" ]; then
                settings put system thermal_limit_refresh_rate $panelMaxHz && fixed=1
            fi
        """.trimIndent() else ""}
            for n in ${'$'}(getprop | grep -iE '\[init\.svc\.[^]]*therm[^]]*\]' | grep -ivE 'hal|hardware' | sed -n 's/^\[init\.svc\.\([^]]*\)\].*/\1/p'); do
                st=${'$'}(getprop init.svc.${'$'}n 2>/dev/null)
                case "${'$'}st" in
                    running|restarting) stop "${'$'}n" 2>/dev/null && fixed=1 ;;
                esac
            done
            ts=${'$'}(dumpsys thermalservice 2>/dev/null)
            if ! ( printf '%s' "${'$'}ts" | grep -q 'IsStatusOverride: true' && \
                   printf '%s' "${'$'}ts" | grep -q 'Thermal Status: 0' ); then
                cmd thermalservice override-status 0 >/dev/null 2>&1 && fixed=1
            fi
            echo fixed=${'$'}fixed
        """.trimIndent()
        val out = Shell.cmd(script).exec().out
        return out.any { it.trim() == "fixed=1" }
    }

    /** Restore the thermal mitigation: restart the stopped thermal services, reset the
     *  thermal service and set thermal_limit_refresh_rate back to 0. */
    fun restoreThermalMitigation() {
        if (thermalUnsafeVendor) return // never touched → nothing to restore
        // Uses the same service filter as assertThermalUnlocked. Only services now in the stopped
        // state are started again.
        Shell.cmd(
            "for n in ${'$'}(getprop | grep -iE '\\[init\\.svc\\.[^]]*therm[^]]*\\]' | grep -ivE 'hal|hardware' | sed -n 's/^\\[init\\.svc\\.\\([^]]*\\)\\].*/\\1/p'); do\n" +
            "    st=${'$'}(getprop init.svc.${'$'}n 2>/dev/null)\n" +
            "    [ \"${'$'}st\" = \"stopped\" ] && start \"${'$'}n\" 2>/dev/null\n" +
            "done\n" +
            "cmd thermalservice reset >/dev/null 2>&1\n" +
            "# Hand the OEM refresh setting back to its unthrottled default (0 on MIUI); the restarted\n" +
            "# daemon re-caps it when hot. Gated on the key existing so it's inert on stock Android.\n" +
            "v=\$(settings get system thermal_limit_refresh_rate 2>/dev/null)\n" +
            "if [ -n \"\$v\" ] && [ \"\$v\" != \"null\" ] && [ \"\$v\" != \"0\" ]; then\n" +
            "    settings put system thermal_limit_refresh_rate 0\n" +
            "fi\n" +
            "true"
        ).exec()
    }

    /**
     * Captures the package before the "/" of a component name, e.g.
     * "com.example.game/.MainActivity" → "com.example.game".
     */
    private val FG_PKG_RX = Regex("([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z0-9_]+)+)/")

    /** Current foreground package from focus window/app. Null on failure. */
    fun foregroundPackage(): String? {
        val r = Shell.cmd("dumpsys window 2>/dev/null | grep -E 'mCurrentFocus|mFocusedApp'").exec()
        if (!r.isSuccess) return null
        for (line in r.out) {
            // Lines mentioning null are skipped. A null focus therefore falls through to the next
            // line, for example mFocusedApp.
            if (line.contains("null")) continue
            val m = FG_PKG_RX.find(line) ?: continue
            val pkg = m.groupValues[1]
            // SystemUI is skipped, so while the shade or a system dialog has focus the next line
            // can still name the app underneath.
            if (pkg == "com.android.systemui") continue
            return pkg
        }
        return null
    }
}
