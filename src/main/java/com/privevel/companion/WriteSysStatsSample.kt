package com.privevel.companion

/**
 * Reads raw SoC stats and writes them out for [fg]. cpuPct is derived from
 * the delta against [FloatingService.prevCpuTicks] (utilization cannot be
 * computed from a single sample), truncated to an integer and clamped to
 * 0..100; it is -1 when no usable previous sample exists.
 *
 * Returns null when the raw stats could not be read.
 */
suspend fun writeSysStatsSample(extMask: Int, service: FloatingService, fg: String): Boolean? =
    RootConfig.readSysStatsRaw(extMask)?.let { raw ->
        val cpuPct = raw.cpu?.let { cur ->
            val prev = service.prevCpuTicks
            // A total that did not grow yields -1, avoiding division by zero.
            if (prev != null && cur.total > prev.total) {
                val dTotal = (cur.total - prev.total).toDouble()
                // Example: dBusy 30 over dTotal 120 gives 25.
                val dBusy = (cur.busy - prev.busy).toDouble()
                ((dBusy * 100.0) / dTotal).toInt().coerceIn(0, 100)
            } else -1
        } ?: -1
        // Missing cpu data keeps the old baseline for the next delta.
        service.prevCpuTicks = raw.cpu ?: service.prevCpuTicks
        RootConfig.writeSysStats(fg, cpuPct, raw.gpuPct, raw.ramPct, raw.tempC)
    }
