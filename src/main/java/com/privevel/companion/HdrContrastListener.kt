/*
 * Tracks a contrast slider into the service's hdrCt, offset by 50, and writes the final value for
 * targetPkg through RootConfig on ioScope once the drag ends.
 */
package com.privevel.companion

import android.widget.SeekBar
import kotlinx.coroutines.launch

class HdrContrastListener(private val service: FloatingService) : SeekBar.OnSeekBarChangeListener {
    // Slider position 0 maps to a contrast value of 50.
    override fun onProgressChanged(sb: SeekBar, value: Int, fromUser: Boolean) { if (fromUser) service.hdrCt = value + 50 }
    /**
     * Cancelling collapseJob stops a pending collapse during the drag; scheduleCollapse starts it
     * again on release.
     */
    override fun onStartTrackingTouch(sb: SeekBar) { service.collapseJob?.cancel() }
    override fun onStopTrackingTouch(sb: SeekBar) {
        // Releasing at position 30, for example, writes 80.
        val pkg = service.targetPkg; val v = service.hdrCt
        service.ioScope.launch { RootConfig.writeHdrContrast(pkg, v) }
        service.scheduleCollapse()
    }
}
