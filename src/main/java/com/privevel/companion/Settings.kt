package com.privevel.companion

import android.content.Context
import android.content.SharedPreferences

/** App settings stored in SharedPreferences. */
object Settings {
    /**
     * Changing this name opens a different file, so every stored setting would read as its
     * default.
     */
    private const val PREFS = "privevel_settings"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun counterShow(ctx: Context): Boolean = prefs(ctx).getBoolean("counter_show", true)
    fun counterSize(ctx: Context): Int = prefs(ctx).getInt("counter_size", SIZE_DEFAULT)
    fun counterPos(ctx: Context): Int = prefs(ctx).getInt("counter_pos", POS_TOP_LEFT)
    fun counterTotalOnly(ctx: Context): Boolean = prefs(ctx).getBoolean("counter_total_only", false)
    fun counterExtMask(ctx: Context): Int = prefs(ctx).getInt("counter_ext_mask", 0)

    fun setCounterShow(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("counter_show", v).apply()
    fun setCounterSize(ctx: Context, v: Int) = prefs(ctx).edit().putInt("counter_size", v).apply()
    fun setCounterPos(ctx: Context, v: Int) = prefs(ctx).edit().putInt("counter_pos", v).apply()
    fun setCounterTotalOnly(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("counter_total_only", v).apply()
    fun setCounterExtMask(ctx: Context, v: Int) = prefs(ctx).edit().putInt("counter_ext_mask", v).apply()

    // -- Per-game fps floor settings, keyed by package; the global
    //    `fps_floor_on` / `fps_floor` keys are the fallback values.

    // Floor slider + text field range.
    const val FPS_FLOOR_MIN = 10
    const val FPS_FLOOR_MAX = 25

    const val FPS_FLOOR_DEFAULT = 18
    // Floor is on by default.

    fun fpsFloorEnabled(ctx: Context, pkg: String): Boolean =
        prefs(ctx).getBoolean("fps_floor_on_$pkg", prefs(ctx).getBoolean("fps_floor_on", true))  // per-game override falls back to the global default
    /**
     * Writes only the per-package key. The global fps_floor_on fallback is left unchanged.
     */
    fun setFpsFloorEnabled(ctx: Context, pkg: String, v: Boolean) =
        prefs(ctx).edit().putBoolean("fps_floor_on_$pkg", v).apply()

    /**
     * Falls back from the per-package key to the global fps_floor, then to 18. The result is
     * clamped to 10..25, so a stored 40 reads as 25.
     */
    fun fpsFloor(ctx: Context, pkg: String): Int =
        prefs(ctx).getInt("fps_floor_$pkg", prefs(ctx).getInt("fps_floor", FPS_FLOOR_DEFAULT)).coerceIn(FPS_FLOOR_MIN, FPS_FLOOR_MAX)
    /**
     * Clamped before storing, so 5 is saved as 10.
     */
    fun setFpsFloor(ctx: Context, pkg: String, v: Int) =
        prefs(ctx).edit().putInt("fps_floor_$pkg", v.coerceIn(FPS_FLOOR_MIN, FPS_FLOOR_MAX)).apply()

    /** Effective fps floor: 0 (off) when disabled, else the
     *  stored floor. */
    fun fpsFloorEffective(ctx: Context, pkg: String): Int =
        if (fpsFloorEnabled(ctx, pkg)) fpsFloor(ctx, pkg) else 0

    // App theme mode.
    const val KEY_THEME = "app_theme"
    const val THEME_SYSTEM = 0
    const val THEME_LIGHT = 1
    const val THEME_DARK = 2

    fun theme(ctx: Context): Int = prefs(ctx).getInt(KEY_THEME, THEME_SYSTEM)
    fun setTheme(ctx: Context, v: Int) = prefs(ctx).edit().putInt(KEY_THEME, v).apply()

    /** Thermal Unlock — defaults OFF. */
    fun thermalUnlock(ctx: Context): Boolean = prefs(ctx).getBoolean("thermal_unlock", false)
    fun setThermalUnlock(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("thermal_unlock", v).apply()

    /** Force Max Refresh — defaults OFF. */
    fun forceMaxRefresh(ctx: Context): Boolean = prefs(ctx).getBoolean("force_max_refresh", false)
    fun setForceMaxRefresh(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("force_max_refresh", v).apply()

    // -- App setup --
    fun setupComplete(ctx: Context): Boolean = prefs(ctx).getBoolean("setup_complete", false)
    fun setSetupComplete(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("setup_complete", v).apply()

    /** Wall-clock time (ms) of the last update check, or 0 if never. */
    fun lastUpdateCheck(ctx: Context): Long = prefs(ctx).getLong("upd_last_check", 0L)
    fun setLastUpdateCheck(ctx: Context, t: Long) = prefs(ctx).edit().putLong("upd_last_check", t).apply()

    /** Version that still needs a reboot to take effect (null if none);
     *  passing null clears it. */
    fun pendingRebootVersion(ctx: Context): String? = prefs(ctx).getString("upd_pending_reboot", null)
    fun setPendingRebootVersion(ctx: Context, v: String?) {
        // Removing the key makes pendingRebootVersion return null again.
        prefs(ctx).edit().apply { if (v == null) remove("upd_pending_reboot") else putString("upd_pending_reboot", v) }.apply()
    }

    // -- Per-package "menu hidden" flag --

    fun isMenuHidden(ctx: Context, pkg: String): Boolean =
        prefs(ctx).getBoolean("menu_hidden_$pkg", false)

    fun setMenuHidden(ctx: Context, pkg: String, hidden: Boolean) =
        prefs(ctx).edit().putBoolean("menu_hidden_$pkg", hidden).apply()

    // ── Settings backup / restore ──
    // A backup is a flat snapshot of the boolean and int keys; restore writes
    // them back.

    /** Sorted "type:key=value" lines of every boolean and int key. */
    fun snapshot(ctx: Context): List<String> = prefs(ctx).all.mapNotNull { (k, v) ->
        when (v) {
            is Boolean -> "b:$k=$v"
            is Int -> "i:$k=$v"
            else -> null
        }
    }.sorted()

    /** True when no setting has ever been written. */
    fun isFresh(ctx: Context): Boolean = prefs(ctx).all.isEmpty()

    /** Apply a snapshot, overriding the current value of every listed key. */
    fun restore(ctx: Context, lines: List<String>) {
        // One editor holds every line, so the whole snapshot is applied in a single asynchronous
        // commit.
        val e = prefs(ctx).edit()
        for (line in lines) {
            // For "b:counter_show=false" this gives key "counter_show" and value "false". A line
            // with no ':' gives an empty key and is skipped.
            val body = line.substringAfter(':', "")
            val k = body.substringBefore('=')
            val v = body.substringAfter('=', "")
            if (k.isEmpty()) continue
            // Unknown type letters are ignored. A 'b' value other than "true" in any case stores
            // false, and a non-numeric 'i' value is dropped.
            when (line.firstOrNull()) {
                'b' -> e.putBoolean(k, v.toBoolean())
                'i' -> v.toIntOrNull()?.let { n -> e.putInt(k, n) }
            }
        }
        // Keys absent from the snapshot keep their current values, since nothing is cleared.
        e.apply()
    }

    // Change listeners on the settings store.
    fun registerListener(ctx: Context, l: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs(ctx).registerOnSharedPreferenceChangeListener(l)

    fun unregisterListener(ctx: Context, l: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs(ctx).unregisterOnSharedPreferenceChangeListener(l)

    // counter_size values
    const val SIZE_DEFAULT = 0
    const val SIZE_MINIMAL = 1
    // counter_pos values — quadrants: top/bottom × left/right.
    const val POS_TOP_LEFT = 0
    const val POS_TOP_RIGHT = 1
    const val POS_BOTTOM_LEFT = 2
    const val POS_BOTTOM_RIGHT = 3
    // counter_ext_mask bits
    const val EXT_API = 1
    const val EXT_HZ = 2
    const val EXT_CPU = 4
    const val EXT_GPU = 8
    const val EXT_RAM = 16
    const val EXT_TEMP = 32
    // The EXT bits that need sampling.
    const val EXT_NEEDS_SAMPLING = EXT_CPU or EXT_GPU or EXT_RAM or EXT_TEMP
}
