/*
 * HDR saturation slider: drags set hdrSat to progress plus 50 (progress 30 gives 80), and
 * releasing the thumb writes it through RootConfig.
 */
package com.privevel.companion

import android.widget.SeekBar
import kotlinx.coroutines.launch

class SatSeekListener(private val service: FloatingService) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, v: Int, fromUser: Boolean) {
        if (fromUser) service.hdrSat = 50 + v
    }
    override fun onStartTrackingTouch(sb: SeekBar?) { service.collapseJob?.cancel() }
    override fun onStopTrackingTouch(sb: SeekBar?) {
        // These values are read before launching, so the coroutine writes the values held at
        // release time.
        val pkg = service.targetPkg
        val sat = service.hdrSat
        service.ioScope.launch { RootConfig.writeHdrSaturation(pkg, sat) }
        service.scheduleCollapse()
    }
}
