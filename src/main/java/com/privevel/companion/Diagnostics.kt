/*
 * Runs a one-shot readiness check of a rooted device for a game frame-generation module and
 * returns the findings as three lists of titled PASS/WARN/FAIL/INFO rows. run gathers three shared
 * inputs: one key=value map from a single root shell script (rootEnv), one EGL/GLES probe
 * (glProbe) and a few platform queries. Small check functions each turn those inputs into one
 * Result. Without root the shell map stays empty, and the root-only checks are replaced by fixed
 * "Needs root to check." rows. envSummary reuses the same shell pass and GL probe to build a
 * plain-text block for bug reports.
 */
package com.privevel.companion

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.HardwareBuffer
import android.hardware.display.DisplayManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.GLES20
import android.os.Build
import com.topjohnwu.superuser.Shell
import kotlin.math.roundToInt

/**
 * Device readiness diagnostics, grouped three ways:
 *   REQUIRED   → a FAIL here means the module cannot work (root, injection, the module itself, GPU
 *                basics). These drive [Report.ready].
 *   CAPABILITY → the device works but the experience may be limited (motion engines, Vulkan, display).
 *                These never block [Report.ready].
 *   EVIDENCE   → whether frame generation has actually run in a selected game.
 *
 * Root-only checks degrade to a "Needs root to check." state when superuser isn't granted.
 */
object Diagnostics {

    /**
     * INFO rows are purely informational. Only a FAIL in the required list affects Report.ready,
     * and only WARN rows feed hasWarnings.
     */
    enum class Status { PASS, WARN, FAIL, INFO }

    /**
     * One report row: title names the check, and detail is the user-facing sentence built from the
     * probed values.
     */
    data class Result(val title: String, val status: Status, val detail: String)

    /**
     * Groups rows by tier, and each list keeps the order in which run appended them.
     */
    data class Report(
        val required: List<Result>,
        val capability: List<Result>,
        val evidence: List<Result>,
    ) {
        /**
         * True when no required row is FAIL. WARN and INFO rows, and the capability and evidence
         * lists, never make a device not ready, and an empty required list counts as ready.
         */
        val ready: Boolean get() = required.none { it.status == Status.FAIL }
        /**
         * Evidence rows are left out, so a missing or old frame-generation heartbeat never raises
         * the warning flag.
         */
        val hasWarnings: Boolean get() = (required + capability).any { it.status == Status.WARN }
    }

    /**
     * Root is checked first because its outcome decides whether the shell map is fetched at all,
     * and whether the injection, module and storage checks run or are replaced by placeholders.
     */
    fun run(context: Context): Report {
        val required = mutableListOf<Result>()
        val capability = mutableListOf<Result>()
        val evidence = mutableListOf<Result>()

        val hasRoot = RootConfig.hasRoot()
        required += if (hasRoot) {
            Result("Root access", Status.PASS, "Superuser granted to the companion app.")
        } else {
            Result("Root access", Status.FAIL, "No root. PriveVel needs a rooted device (KernelSU or Magisk) and this app must be granted superuser access.")
        }

        // One shell pass supplies every root-derived value. Without root the map is empty, so
        // checkOemNotes later finds no ROM property and adds nothing.
        val env = if (hasRoot) rootEnv() else emptyMap()

        if (hasRoot) {
            required += checkZygisk(env)
            required += checkModule(env)
            required += checkContract(env)
        } else {
            // Without root only two placeholders are added and storage gets none, so the required
            // list holds one row fewer than with root (three rows before the local checks instead
            // of four).
            required += Result("Injection (Zygisk)", Status.FAIL, "Needs root to check.")
            required += Result("PriveVel module", Status.FAIL, "Needs root to check.")
        }

        // GL probe is app-local — works without root.
        required += checkAbi()
        required += checkApiLevel()
        // Probed once and shared by the GLES, extension and engine checks, so a single EGL context
        // is created per run. Null means EGL itself could not be initialized.
        val gl = glProbe()
        required += checkGles(gl)
        required += checkGpuExtensions(gl)
        required += checkHardwareBuffer(context)

        capability += checkEngines(context, gl)
        capability += checkVulkanGames(context)
        capability += checkDisplay(context)
        // Added only when checkOemNotes returns a row, that is, when the shell reported a
        // non-empty ROM version property.
        checkOemNotes(env)?.let { capability += it }

        // The heartbeat lookup reads other apps' data directories through the root shell, so
        // without root a neutral INFO row stands in.
        if (hasRoot) evidence += checkHeartbeat() else evidence += Result("Frame generation history", Status.INFO, "Needs root to check.")

        return Report(required, capability, evidence)
    }

    // ── root checks (single shell pass) ───────────────────────────────────────

    internal fun rootEnv(): Map<String, String> {
        // Runs the whole script in one root shell call and collects its stdout lines, each printed
        // as key=value. Keys guarded by a test, such as mod=1, appear only when the test succeeds,
        // so an absent key means the test failed. Keys printed by a bare echo are always present,
        // possibly with an empty value. The Zygisk loop skips modules carrying a disable or remove
        // flag and stops at the first match.
        val out = Shell.cmd(
            // Root manager.
            "[ -d /data/adb/ksu ] && echo mgr=KernelSU\n" +
            "[ -d /data/adb/magisk ] && echo mgr=Magisk\n" +
            "[ -d /data/adb/ap ] && echo mgr=APatch\n" +
            // A standalone Zygisk module — only an ACTIVE one (not disabled/removing) counts. Match by
            // id, and fall back to the standard implementation banner in module.prop. Magisk's
            // built-in Zygisk is reported separately below.
            "for d in /data/adb/modules/*; do\n" +
            "    [ -d \"\$d\" ] || continue\n" +
            "    [ -f \"\$d/disable\" ] && continue\n" +
            "    [ -f \"\$d/remove\" ] && continue\n" +
            "    zid=\$(basename \"\$d\")\n" +
            "    zname=\$(sed -n 's/^name=//p' \"\$d/module.prop\" 2>/dev/null | head -1)\n" +
            "    case \"\$zid\" in zygisksu|rezygisk|zygisknext) echo zygisk_mod=\${zname:-\$zid}; break;; esac\n" +
            "    grep -qi \"implementation of zygisk\" \"\$d/module.prop\" 2>/dev/null && { echo zygisk_mod=\${zname:-\$zid}; break; }\n" +
            "done\n" +
            "echo zygisk_magisk=\$(magisk --sqlite \"SELECT value FROM settings WHERE key='zygisk'\" 2>/dev/null)\n" +
            // The module itself, and its activation state (disable/remove flags).
            "[ -d /data/adb/modules/privevel ] && echo mod=1\n" +
            "[ -f /data/adb/modules/privevel/disable ] && echo mod_disable=1\n" +
            "[ -f /data/adb/modules/privevel/remove ] && echo mod_remove=1\n" +
            "[ -d /data/adb/modules_update/privevel ] && echo mod_update=1\n" +
            "echo mod_ver=\$(sed -n 's/^version=//p' /data/adb/modules/privevel/module.prop 2>/dev/null)\n" +
            "echo staged_ver=\$(sed -n 's/^version=//p' /data/adb/modules_update/privevel/module.prop 2>/dev/null)\n" +
            "# Injectable-module inventory: every module dir carrying a zygisk/ .so, with version +\n" +
            "# .so md5 prefix (+!off if disabled). Pinpoints WHICH binary zygote actually loads when\n" +
            "# a flash \"applied\" on disk but an old build keeps running (rogue duplicate module,\n" +
            "# stale .so inside the applied dir, or stuck staging).\n" +
            "so=/data/adb/modules/privevel/zygisk/arm64-v8a.so\n" +
            "[ -f \"\$so\" ] && echo mod_so=\$(md5sum \"\$so\" 2>/dev/null | cut -c1-8)\n" +
            "sso=/data/adb/modules_update/privevel/zygisk/arm64-v8a.so\n" +
            "[ -f \"\$sso\" ] && echo staged_so=\$(md5sum \"\$sso\" 2>/dev/null | cut -c1-8)\n" +
            "inv=\"\"\n" +
            "for d in /data/adb/modules/*; do\n" +
            "    [ -f \"\$d/zygisk/arm64-v8a.so\" ] || [ -f \"\$d/zygisk/armeabi-v7a.so\" ] || continue\n" +
            "    iso=\"\$d/zygisk/arm64-v8a.so\"\n" +
            "    [ -f \"\$iso\" ] || iso=\"\$d/zygisk/armeabi-v7a.so\"\n" +
            "    iv=\$(sed -n 's/^version=//p' \"\$d/module.prop\" 2>/dev/null | head -1)\n" +
            "    im=\$(md5sum \"\$iso\" 2>/dev/null | cut -c1-8)\n" +
            // !off reflects this row's disable flag only — reset on every iteration.
            "    fl=\"\"\n" +
            "    [ -f \"\$d/disable\" ] && fl=\"!off\"\n" +
            "    inv=\"\$inv\$(basename \"\$d\"):\${iv:--}:\$im\$fl \"\n" +
            "done\n" +
            "echo zinv=\$inv\n" +
            "[ -f ${RootConfig.FILE} ] && echo list=1\n" +
            // Probe an actual file creation in the dir rather than just `test -w`.
            "(mkdir -p ${RootConfig.DIR} && touch ${RootConfig.DIR}/.diagw && rm -f ${RootConfig.DIR}/.diagw) 2>/dev/null && echo write=1\n" +
            "echo miui=\$(getprop ro.miui.ui.version.name 2>/dev/null)"
        ).exec().out
        // Splits each line at its first '=' only, so a value may itself contain '='. For example,
        // "zygisk_magisk=value=1" yields key zygisk_magisk and value "value=1". Lines without '=',
        // or starting with it, are dropped.
        return out.mapNotNull {
            val i = it.indexOf('=')
            // toMap keeps the last value for a repeated key. If both /data/adb/ksu and
            // /data/adb/ap exist, mgr ends up as APatch because that test is printed last.
            if (i <= 0) null else it.substring(0, i).trim() to it.substring(i + 1).trim()
        }.toMap()
    }

    /**
     * Takes the first passing source in priority order: an active standalone Zygisk module, then
     * Magisk's built-in setting. Otherwise it returns FAIL naming the root manager.
     */
    private fun checkZygisk(env: Map<String, String>): Result {
        val zygiskMod = env["zygisk_mod"].orEmpty()
        // The sqlite query prints its row as "value=1", which the first-'=' split keeps intact as
        // the value. Any other output, including empty output when the magisk binary is absent,
        // counts as disabled.
        val magiskZ = env["zygisk_magisk"] == "value=1"
        // mgr is missing only when none of the three manager directories exists.
        val rootName = env["mgr"] ?: "unknown root"
        return when {
            // The name shown is the module's module.prop name, or its directory name when that is
            // empty, taken from the first active match.
            zygiskMod.isNotEmpty() -> Result("Injection (Zygisk)", Status.PASS, "$zygiskMod module active on $rootName.")
            magiskZ -> Result("Injection (Zygisk)", Status.PASS, "Magisk built-in Zygisk is enabled.")
            else -> Result(
                "Injection (Zygisk)", Status.FAIL,
                "$rootName). PriveVel injects into games through Zygisk: enable it in Magisk " +
                    "settings, or install the ZygiskNext module on KernelSU/APatch, then reboot."
            )
        }
    }

    /**
     * Reports the most blocking state first. For an installed module, removal outranks disable,
     * which outranks a staged update, which outranks a version mismatch. A module with both
     * disable and remove flags is therefore reported as marked for removal.
     */
    private fun checkModule(env: Map<String, String>): Result {
        val app = BuildConfig.VERSION_NAME.removePrefix("")
        val mod = env["mod_ver"].orEmpty().removePrefix("")
        return when {
            // Installed — removal / disabled / update-staged / mismatch sub-checks.
            env["mod"] == "1" -> when {
                env["mod_remove"] == "1" -> Result("PriveVel module", Status.FAIL, "Module is marked for removal — it will be gone after the next reboot. Reinstall the zip to keep it.")
                env["mod_disable"] == "1" -> Result("PriveVel module", Status.FAIL, "Module is installed but DISABLED in the root manager. Enable it and reboot.")
                // Checked before the version comparison, so while an update is staged no mismatch
                // row appears, even if mod_ver differs from the app version.
                env["mod_update"] == "1" -> Result("PriveVel module", Status.WARN, "Update to ${env["staged_ver"]} staged — reboot to apply (currently running ${env["mod_ver"]}).")
                // Compares the module.prop version string with the app's version name exactly. An
                // empty module version skips this row and falls through to PASS.
                mod.isNotEmpty() && mod != app -> Result("PriveVel module", Status.WARN, "Version mismatch: module ${env["mod_ver"]} vs app v$app. Update whichever is older.")
                else -> Result("PriveVel module", Status.PASS, "Installed and enabled (${env["mod_ver"]}).")
            }
            // Not installed, but an install is staged in modules_update — it appears after a reboot.
            env["mod_update"] == "1" -> Result("PriveVel module", Status.WARN, "Install staged (${env["staged_ver"]}) — reboot to finish installing.")
            else -> Result("PriveVel module", Status.FAIL, "Module not installed. Flash the PriveVel module zip in your root manager, then reboot.")
        }
    }

    /**
     * Writability comes from the script actually creating and deleting a probe file. list only
     * says whether the package list file exists.
     */
    private fun checkContract(env: Map<String, String>): Result {
        val write = env["write"] == "1"
        val list = env["list"] == "1"
        // Writability is the real gate; an empty-but-writable config dir is a normal state.
        return when {
            !write -> Result(
                "Config storage", Status.FAIL,
                "Can't write /data/adb/privevel — the app can't tell the module which games to target."
            )
            !list -> Result("Config storage", Status.PASS, "Writable. No games selected yet — toggle one on in the app list.")
            else -> Result("Config storage", Status.PASS, "packages.list present and writable.")
        }
    }

    // ── GL probe ──────────────────────────────────────────────────────────────

    data class GlProbe(
        val es3: Boolean,
        val renderer: String,
        val vendor: String,
        val version: String,
        val glExt: Set<String>,
        val eglExt: Set<String>,
    )

    private fun checkAbi(): Result {
        /**
         * The first entry of SUPPORTED_ABIS is the preferred ABI, so a 64-bit device that also
         * lists 32-bit ABIs reports arm64-v8a. Anything other than the two ARM ABIs fails,
         * including an empty list.
         */
        val abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
        return when (abi) {
            "arm64-v8a" ->
                Result("CPU architecture", Status.PASS, "arm64 — OpenGL and Vulkan games supported.")
            "armeabi-v7a" ->
                Result("CPU architecture", Status.WARN, "32-bit ARM — OpenGL games work; Vulkan games need a 64-bit device.")
            else ->
                Result("CPU architecture", Status.FAIL, "Unsupported ABI \"$abi")
        }
    }

    // The overlay presenter needs API 29 (Android 10); API 33+ adds vsync-locked pacing.
    private fun checkApiLevel(): Result {
        val api = Build.VERSION.SDK_INT
        return when {
            // TIRAMISU is API 33 and Q is API 29. A device on API 31 takes the second branch and
            // passes without vsync-locked pacing.
            api >= Build.VERSION_CODES.TIRAMISU ->
                Result("Android version", Status.PASS, "Android ${Build.VERSION.RELEASE} (API $api) — full support incl. vsync-locked pacing.")
            api >= Build.VERSION_CODES.Q ->
                Result("Android version", Status.PASS, "Android ${Build.VERSION.RELEASE} (API $api) — supported (pacing runs open-loop; Android 13+ adds vsync-locked pacing).")
            else ->
                Result("Android version", Status.FAIL, "Android ${Build.VERSION.RELEASE} (API $api) — PriveVel's overlay presenter needs Android 10 (API 29) or newer.")
        }
    }

    /**
     * Creates a throwaway EGL context only to read the driver strings. It returns null only when
     * the default display is missing or fails to initialize. In every other case it returns a
     * GlProbe whose es3 flag is true only if an ES 3 context was actually made current.
     */
    internal fun glProbe(): GlProbe? {
        val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (dpy == EGL14.EGL_NO_DISPLAY) return null
        val ver = IntArray(2)
        if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1)) return null
        // Collected before any config or context work, so even the early-return probes below still
        // carry the EGL extension set.
        val eglExt = (EGL14.eglQueryString(dpy, EGL14.EGL_EXTENSIONS) ?: "").split(*charArrayOf()).filter(String::isNotEmpty).toSet()
        // es3 records whether the first chooseConfig call returned a config. It also selects the
        // client version, 3 or 2, passed to eglCreateContext.
        var config = chooseConfig(dpy, EGLExt.EGL_OPENGL_ES3_BIT_KHR)
        val es3 = config != null
        if (config == null) config = chooseConfig(dpy, EGL14.EGL_OPENGL_ES2_BIT)
        // With no config at all, an empty probe with es3 false is returned, so checkGles reports
        // missing ES 3.0 rather than missing EGL.
        if (config == null) return GlProbe(false, "", "", "", emptySet(), eglExt)
        val ctx = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, if (es3) 3 else 2, EGL14.EGL_NONE), 0)
        if (ctx == EGL14.EGL_NO_CONTEXT) return GlProbe(false, "", "", "", emptySet(), eglExt)
        val surf = EGL14.eglCreatePbufferSurface(dpy, config, intArrayOf(), 0)
        var probe = GlProbe(false, "", "", "", emptySet(), eglExt)
        // If the pbuffer or make-current fails, the default probe with es3 false is kept, even
        // when an ES 3 config was found.
        if (surf != EGL14.EGL_NO_SURFACE && EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) {
            val glExt = (GLES20.glGetString(GLES20.GL_EXTENSIONS) ?: "").split(*charArrayOf()).filter(String::isNotEmpty).toSet()
            probe = GlProbe(
                es3 = es3,
                renderer = GLES20.glGetString(GLES20.GL_RENDERER) ?: "",
                vendor = GLES20.glGetString(GLES20.GL_VENDOR) ?: "",
                version = GLES20.glGetString(GLES20.GL_VERSION) ?: "",
                glExt = glExt,
                eglExt = eglExt,
            )
            // Unbinds first so the context and surface are no longer current on this thread when
            // they are destroyed.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        }
        if (surf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, surf)
        EGL14.eglDestroyContext(dpy, ctx)
        // Releases in order: surface (only if it was created), then context, then this thread's
        // EGL state.
        EGL14.eglReleaseThread()
        return probe
    }

    /**
     * Asks EGL for at most one matching config and returns it, or null when the call fails or
     * matches nothing.
     */
    private fun chooseConfig(dpy: EGLDisplay, renderableType: Int): EGLConfig? {
        val attribs = intArrayOf()
        val configs = arrayOfNulls<EGLConfig>(1)
        val n = IntArray(1)
        val ok = EGL14.eglChooseConfig(dpy, attribs, 0, configs, 0, 1, n, 0)
        return if (ok && n[0] >= 1) configs[0] else null
    }

    /**
     * Three outcomes from the shared probe. No EGL (null) fails. A probe without ES 3 fails,
     * naming the renderer when it is known. Otherwise the check passes, showing renderer and
     * version.
     */
    private fun checkGles(gl: GlProbe?): Result = when {
        gl == null -> Result("GPU (OpenGL ES)", Status.FAIL, "Couldn't initialize EGL — no usable GPU driver.")
        !gl.es3 -> Result("GPU (OpenGL ES)", Status.FAIL, "OpenGL ES 3.0 not available (${gl.renderer.ifEmpty { "unknown GPU" }}). The frame-generation shaders need ES 3.0.")
        else -> Result("GPU (OpenGL ES)", Status.PASS, "${gl.renderer}${gl.version}.")
    }

    private fun checkGpuExtensions(gl: GlProbe?): Result {
        // Extension checks only make sense with a current ES 3 context. When the GLES check
        // already failed, this adds a second FAIL row instead of inspecting empty sets.
        if (gl == null || !gl.es3) return Result("GPU features", Status.FAIL, "Skipped — no ES 3.0 context.")
        // Each missing required feature adds one entry, and any entry makes the row FAIL because
        // frames cannot be captured or presented.
        val missingReq = buildList {
            if ("EGL_KHR_image_base" !in gl.eglExt && "" !in gl.eglExt) add("")
            // Native buffer import counts as present if either of the two EGL extensions is
            // listed.
            if ("EGL_ANDROID_image_native_buffer" !in gl.eglExt &&
                "EGL_ANDROID_get_native_client_buffer" !in gl.eglExt) add("EGL native-buffer import")
            if ("" !in gl.glExt && "GL_OES_EGL_image_external" !in gl.glExt) add("")
        }
        return when {
            missingReq.isNotEmpty() -> Result("GPU features", Status.FAIL, "Missing: ${missingReq.joinToString()} — PriveVel can't capture/present game frames on this driver.")
            else -> {
                // Reached only when every required feature is present. These gaps downgrade the
                // row to WARN, joined with semicolons, and an empty list passes.
                val warns = buildList {
                    if ("EGL_ANDROID_native_fence_sync" !in gl.eglExt) add("no native fence sync (CPU sync fallback, slightly slower)")
                    if ("GL_EXT_color_buffer_half_float" !in gl.glExt && "GL_EXT_color_buffer_float" !in gl.glExt)
                        add("no half-float render targets (SW motion engine may fail; Video engine unaffected)")
                }
                if (warns.isEmpty()) Result("GPU features", Status.PASS, "All required EGL/GL extensions present.")
                else Result("GPU features", Status.WARN, "Works, but: ${warns.joinToString("; ")}.")
            }
        }
    }

    /**
     * Allocates and immediately closes one RGBA_8888 buffer that the GPU can both sample and
     * render into, sized to the first display. Any Throwable from the allocation becomes a FAIL
     * carrying its message.
     */
    private fun checkHardwareBuffer(ctx: Context): Result {
        // Allocation probe of a GPU-sampled, GPU-renderable buffer at the panel's native size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // HardwareBuffer.create exists from API 26, so older releases fail without attempting
            // it.
            return Result("Graphics buffers", Status.FAIL, "HardwareBuffer needs Android 8.0+.")
        }
        val dm = ctx.getSystemService(DisplayManager::class.java)
        val d = dm?.displays?.firstOrNull()
        // Falls back to 1920 by 1080 when no display manager or display is available, so the
        // allocation probe still runs.
        val w = d?.mode?.physicalWidth ?: 1920
        val h = d?.mode?.physicalHeight ?: 1080
        return try {
            val b = HardwareBuffer.create(
                w, h, HardwareBuffer.RGBA_8888, 1,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or
                    HardwareBuffer.USAGE_GPU_COLOR_OUTPUT
            )
            b.close()
            Result("Graphics buffers", Status.PASS, "GPU-shared buffer allocation OK at ${w}${h}.")
        } catch (t: Throwable) {
            Result("Graphics buffers", Status.FAIL, "Couldn't allocate a ${w}${h} GPU-shared buffer: ${t.message}")
        }
    }

    // ── capability ────────────────────────────────────────────────────────────

    private fun checkEngines(ctx: Context, gl: GlProbe?): List<Result> {
        // Produces two rows. The hardware engine row depends only on the renderer string
        // containing "Adreno" in any letter case. The video engine row depends on finding a
        // suitable H.264 encoder.
        val out = mutableListOf<Result>()
        val renderer = gl?.renderer.orEmpty()
        out += if (renderer.contains("Adreno", ignoreCase = true)) {
            Result("Hardware motion engine", Status.PASS, "$renderer has hardware motion estimation.")
        } else {
            Result("Hardware motion engine", Status.INFO, "Not available on ${renderer.ifEmpty { "this GPU" }} (Adreno-only). The Software and Video engines are used instead.")
        }

        // Scans all codecs for an AVC encoder. From API 29 the encoder must also report hardware
        // acceleration, while older releases accept any AVC encoder. Any exception from the codec
        // list counts as no encoder.
        val hasAvcEncoder = runCatching {
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.any { ci ->
                ci.isEncoder && ci.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true) } &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ci.isHardwareAccelerated)
            }
        }.getOrDefault(false)
        out += if (hasAvcEncoder) {
            Result("Video motion engine", Status.PASS, "Hardware H.264 encoder present.")
        } else {
            Result("Video motion engine", Status.WARN, "No hardware H.264 encoder found — the \"Video\" engine is unavailable (the Software engine still works).")
        }
        return out
    }

    /**
     * The 64-bit test comes first, so a 32-bit device gets the 64-bit warning even with a current
     * Vulkan driver.
     */
    private fun checkVulkanGames(ctx: Context): Result {
        val is64 = Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a"
        val ver = runCatching {
            // hardware.vulkan.version packs major<<22 | minor<<12 | patch.
            ctx.packageManager.systemAvailableFeatures
                .firstOrNull { it.name == PackageManager.FEATURE_VULKAN_HARDWARE_VERSION }?.version ?: 0
        }.getOrDefault(0)
        // Unpacks the version fields. For Vulkan 1.3, ver is (1 shl 22) or (3 shl 12) = 4206592,
        // giving major 1 and minor 3. A missing feature or failed query yields 0 and the text
        // none.
        val major = ver shr 22
        val minor = (ver shr 12) and 0x3ff
        val verStr = if (ver > 0) "$major.$minor" else "none"
        return when {
            !is64 -> Result("Vulkan games", Status.WARN, "Needs a 64-bit device — OpenGL games only.")
            // The infix or binds tighter than >=, so the threshold is 4194304 or 4096 = 4198400,
            // which is Vulkan 1.1.0. A 1.0.x driver falls through to the old-driver WARN.
            ver >= (1 shl 22) or (1 shl 12) -> Result("Vulkan games", Status.PASS, "Vulkan $verStr driver — Vulkan games supported.")
            ver > 0 -> Result("Vulkan games", Status.WARN, "Old Vulkan driver ($verStr) — some Vulkan games may not work.")
            else -> Result("Vulkan games", Status.WARN, "No Vulkan driver — OpenGL games only.")
        }
    }

    /**
     * Reports the first display's physical resolution and its distinct refresh rates, and passes
     * when any mode reaches 90 Hz.
     */
    private fun checkDisplay(ctx: Context): Result {
        val dm = ctx.getSystemService(DisplayManager::class.java)
        val d = dm?.displays?.firstOrNull()
        if (d == null) return Result("Display", Status.WARN, "Couldn't read display modes.")
        // Rates are rounded and deduplicated into a sorted set. Modes at 59.94, 60.0 and 120.0 Hz
        // become 60, 120, so max is 120 and the row passes.
        val modes = d.supportedModes?.map { it.refreshRate.roundToInt() }?.toSortedSet() ?: sortedSetOf(d.refreshRate.roundToInt())
        val max = modes.maxOrNull() ?: 60
        val res = "${d.mode.physicalWidth}${d.mode.physicalHeight}"
        val list = modes.joinToString(", ")
        return when {
            max >= 90 -> Result("Display", Status.PASS, "$res — available modes: $list")
            else -> Result("Display", Status.WARN, "$res — available modes: $list")
        }
    }

    /**
     * Emits an INFO row only when the shell returned a non-empty MIUI version property. Without
     * root, env is empty and null is returned.
     */
    private fun checkOemNotes(env: Map<String, String>): Result? {
        val miui = env["miui"].orEmpty()
        if (miui.isEmpty()) return null
        return Result("MIUI/HyperOS detected", Status.INFO,
            "This ROM re-caps the screen to 60 Hz on game launch; the companion corrects it automatically — keep this app installed and its overlay permission granted.")
    }

    // ── evidence: did frame generation actually fire? ─────────────────────────

    private fun checkHeartbeat(): Result {
        // The enabled package list comes from RootConfig. With nothing selected there is no file
        // to look for, so an INFO row explains how to produce evidence.
        val packages = RootConfig.readEnabled()
        if (packages.isEmpty()) {
            return Result("Frame generation history", Status.INFO, "No games selected yet. Toggle a game on, play a minute, then re-run for an end-to-end proof.")
        }
        // Newest fps-file heartbeat among the selected games.
        val out = Shell.cmd(
            """
            best=0; bestp=""; bestl=""
            for p in ${packages.joinToString(" ")}; do
                for f in /data/user/*/${'$'}p/files/privevel_fps; do
                    [ -f "${'$'}f" ] || continue
                    m=${'$'}(stat -c %Y "${'$'}f" 2>/dev/null || echo 0)
                    if [ "${'$'}m" -gt "${'$'}best" ]; then best=${'$'}m; bestp=${'$'}p; bestl=${'$'}(cat "${'$'}f" 2>/dev/null); fi
                done
            done
            echo hb_age=${'$'}(( ${'$'}(date +%s) - best ))
            echo hb_pkg=${'$'}bestp
            echo hb_line=${'$'}bestl
        """.trimIndent()
        ).exec().out
        // Parses the three echoed keys at the first '='. Unlike rootEnv, keys and values are not
        // trimmed here.
        val kv = out.mapNotNull {
            val i = it.indexOf('='); if (i <= 0) null else it.substring(0, i) to it.substring(i + 1)
        }.toMap()
        val pkg = kv["hb_pkg"].orEmpty()
        // A missing or non-numeric age becomes Long.MAX_VALUE, which sends it to the no-run
        // branch.
        val age = kv["hb_age"]?.toLongOrNull() ?: Long.MAX_VALUE
        val line = kv["hb_line"].orEmpty()
        return when {
            // The script starts best at 0, so when no fps file exists, hb_pkg is empty and hb_age
            // equals the whole current epoch time. Heartbeats older than 90 days (7,776,000 s) are
            // also treated as no run.
            pkg.isEmpty() || age > 90 * 24 * 60 * 60 -> Result(
                "Frame generation history", Status.INFO,
                "No FG run recorded yet on the ${packages.size} selected game(s). Launch one and " +
                    "play a minute, then re-run — a live heartbeat is the definitive proof."
            )
            // A file modified within the last 15 seconds is taken as a run in progress. Older
            // ones, up to 90 days, still pass as past evidence.
            age < 15 -> Result("Frame generation history", Status.PASS, "FG is running RIGHT NOW in $pkg ($line).")
            else -> Result("Frame generation history", Status.PASS, "${agoText(age)}$pkg ($line) — the pipeline works on this device.")
        }
    }

    /**
     * Picks the unit by size, using integer division: seconds below 2 minutes, minutes below 2
     * hours, hours below 2 days, and days otherwise. 5400 s gives 90 minutes, and 10800 s gives 3
     * hours.
     */
    private fun agoText(sec: Long): String = when {
        sec < 120 -> "${sec}"
        sec < 7200 -> "${sec / 60}"
        sec < 172800 -> "${sec / 3600}"
        else -> "${sec / 86400}"
    }

    // ── environment summary (pasteable bug-report context) ────────────────────

    fun envSummary(context: Context, pkg: String): String {
        // Runs its own shell pass and GL probe instead of taking a Report, so it can be called
        // independently of run. Without root every env lookup falls back to its default.
        val env = if (RootConfig.hasRoot()) rootEnv() else emptyMap()
        val gl = glProbe()
        val dm = context.getSystemService(DisplayManager::class.java)
        val d = dm?.displays?.firstOrNull()
        // Takes the highest supported refresh rate and truncates it to an int, giving 0 when no
        // display is readable.
        val hz = (d?.supportedModes?.maxOfOrNull { it.refreshRate } ?: 0f).toInt()
        // SOC_MODEL exists from API 31. When it is unavailable or reported as unknown, the
        // hardware name is used instead.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != Build.UNKNOWN) Build.SOC_MODEL else Build.HARDWARE
        val romInfo = env["miui"].orEmpty()
        val rom = if (romInfo.isNotEmpty()) romInfo else Build.DISPLAY
        // A standalone module name wins. Without one, the Magisk setting decides between
        // magisk-builtin and none, and without root this prints none.
        val zygisk = env["zygisk_mod"] ?: if (env["zygisk_magisk"] == "value=1") "magisk-builtin" else "none"
        return buildString {
            appendLine("PriveVel diagnostic report")
            appendLine("app v${BuildConfig.VERSION_NAME} module ${RootConfig.moduleVersion() ?: "?"}")
            appendLine("${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}$soc${Build.SUPPORTED_ABIS.firstOrNull()}")
            appendLine("android ${Build.VERSION.RELEASE} (api ${Build.VERSION.SDK_INT}$rom")
            appendLine("root=${env["mgr"] ?: "?"}$zygisk")
            // so and staged_so are the first eight characters of each arm64 .so md5. zinv holds
            // one space-separated entry per module carrying a zygisk .so (id, version, hash, with
            // !off when disabled), with its trailing space trimmed.
            appendLine("mod: so=${env["mod_so"] ?: "?"} staged=${env["staged_ver"]?.takeIf { it.isNotEmpty() } ?: "-"}${env["staged_so"] ?: ""} inv=${env["zinv"]?.trim().orEmpty().ifEmpty { "?" }}")
            appendLine("gpu=${gl?.renderer ?: "?"} gles=${gl?.version ?: "?"}")
            appendLine("panel=${d?.mode?.physicalWidth}${d?.mode?.physicalHeight}@${hz}")
            // A game that is not installed makes getPackageInfo throw. runCatching turns that into
            // null, so the version prints as "?".
            val gamePkg = runCatching { context.packageManager.getPackageInfo(pkg, 0) }.getOrNull()
            // Per-game settings are read through RootConfig, and missing values print as auto, "?"
            // or 0.
            appendLine("game=$pkg${gamePkg?.versionName ?: "?"} api=${RootConfig.readApi(pkg) ?: "auto"}" +
                "${RootConfig.readFgToggle(pkg) ?: "?"} target=${RootConfig.readTargetFps(pkg) ?: 0} " +
                "flow=${RootConfig.readFlowEngine(pkg) ?: 0}${RootConfig.readBqVideo(pkg) ?: 0}")
        }
    }
}
