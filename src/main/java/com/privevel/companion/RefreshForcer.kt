package com.privevel.companion

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.SystemClock
import android.view.Display

/**
 * Forces the panel to a target refresh rate, first through RootConfig's refresh override, falling
 * back to probing SurfaceFlinger display mode ids when the measured rate still falls short.
 *
 * The probe measures: it tries candidate mode ids and keeps the one whose measured rate reaches the
 * target without changing the resolution.
 */
object RefreshForcer {
    private const val KEY_SETTLE_TICKS = 2    // asserts to wait after the key override before probing
    private const val TOL_HZ = 3f            // tolerance when comparing measured rates
    private const val SETTLE_MS = 250L        // wait after a mode switch before reading back
    private const val PROBE_ID_CAP = 12       // upper bound on mode ids tried

    // Display state at the start of the session.
    private var sessionInit = false
    private var origFps = 0f
    private var origW = 0
    private var origH = 0

    // Gate / fallback bookkeeping.
    private var keysApplied = false      // key override applied (undone on restore)
    private var keyTicks = 0             // asserts since the keys were applied
    private var sfId = -1                // SurfaceFlinger mode id that reached the target (-1 = none)
    private var forcedViaSf = false      // the mode came from our probe (walked back on restore)
    private var probeFailed = false      // budget exhausted without a winning mode

    private data class DispState(val fps: Float, val w: Int, val h: Int)

    private fun readState(ctx: Context): DispState? = try {
        val mode = ctx.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)?.mode
        if (mode != null) DispState(mode.refreshRate, mode.physicalWidth, mode.physicalHeight) else null
    } catch (_: Exception) { null }

    private fun modeCount(ctx: Context): Int =
        try { ctx.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)?.supportedModes?.size ?: 0 }
        catch (_: Exception) { 0 }

    /** Describes which override path is currently carrying the target rate. */
    @Synchronized
    fun stateLabel(): String =
        when {
            sfId >= 0 -> "sf-mode $sfId"
            probeFailed -> "exhausted"
            keysApplied -> "keys"
            else -> "idle"
        }

    /**
     * Asserts the rate override toward [targetHz]. Keys first; after the settle window, probe the
     * SurfaceFlinger mode space for a mode reaching the target at the original resolution. Returns
     * true when an override was asserted this tick.
     */
    @Synchronized
    fun assertForced(ctx: Context, targetHz: Int): Boolean {
        // A non-positive target forces nothing and leaves the session uncaptured.
        if (targetHz <= 0) return false
        val state = readState(ctx) ?: return false
        // The first readable state is taken before any key override and is the baseline that
        // restore walks back to.
        if (!sessionInit) {
            sessionInit = true; origFps = state.fps; origW = state.w; origH = state.h
        }
        // Checked before the re-assert. With TOL_HZ at 3, a measured 57 Hz against a 60 Hz target
        // counts as reached.
        if (state.fps + TOL_HZ >= targetHz) return false // target reached (by any path); nothing to do
        // Re-sent on every tick below target, returning true each time.
        if (sfId >= 0) { RootConfig.sfSetMode(sfId); return true } // re-assert the probed mode
        if (!keysApplied) {
            keysApplied = true; keyTicks = 0
            RootConfig.assertRefreshForced(targetHz); return true
        }
        // Post-increment: the two calls after the key assert return false, and the third probes.
        if (keyTicks++ < KEY_SETTLE_TICKS) return false // give the keys their settle window
        if (probeFailed) return false
        probe(ctx, targetHz)
        return sfId >= 0
    }

    // Walk mode ids from 0 and keep the first whose measured rate reaches the target at the
    // original resolution.
    private fun probe(ctx: Context, targetHz: Int) {
        // Twice the mode count plus two, clamped to 6..12. Three modes give 8 ids (0..7), one mode
        // gives 6, ten give 12.
        val budget = minOf(maxOf(modeCount(ctx) * 2 + 2, 6), PROBE_ID_CAP)
        for (id in 0 until budget) {
            if (!RootConfig.sfSetMode(id)) continue
            // This blocks while the object lock is held. A full budget can take 12 × 250 ms = 3 s.
            SystemClock.sleep(SETTLE_MS)
            val cur = readState(ctx) ?: continue
            // Matching the original size rejects a mode that reaches the rate only at another
            // resolution.
            if (cur.w == origW && cur.h == origH && cur.fps + TOL_HZ >= targetHz) {
                sfId = id; forcedViaSf = true
                return
            }
        }
        probeFailed = true
        restoreSfMode(ctx) // walk the panel back to its original mode
    }

    // Walk modes until the original rate and resolution are measured again.
    private fun restoreSfMode(ctx: Context) {
        val budget = minOf(maxOf(modeCount(ctx) * 2 + 2, 6), PROBE_ID_CAP)
        for (id in 0 until budget) {
            // Skips the winning mode. After a failed probe sfId is -1, so nothing is skipped.
            if (id == sfId) continue
            if (!RootConfig.sfSetMode(id)) continue
            SystemClock.sleep(SETTLE_MS)
            val cur = readState(ctx) ?: continue
            // Stops at the first mode within 3 Hz of the original rate at the original size.
            if (cur.w == origW && cur.h == origH && kotlin.math.abs(cur.fps - origFps) <= TOL_HZ) return
        }
    }

    /** Undo the override: keys off, and if the probe set a mode, walk back to the original
     *  rate. Safe to call after assertForced returned false. */
    @Synchronized
    fun restore(ctx: Context) {
        if (keysApplied) RootConfig.restoreRefreshForced()
        if (forcedViaSf) restoreSfMode(ctx)
        sessionInit = false; origFps = 0f; origW = 0; origH = 0
        keysApplied = false; keyTicks = 0; sfId = -1; forcedViaSf = false; probeFailed = false
    }
}
