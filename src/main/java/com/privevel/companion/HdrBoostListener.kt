/*
 * Keeps the service's hdrBoost in step with a slider and, when the drag ends, writes it for
 * targetPkg through RootConfig on ioScope.
 */
package com.privevel.companion

import android.widget.SeekBar
import kotlinx.coroutines.launch

class HdrBoostListener(private val service: FloatingService) : SeekBar.OnSeekBarChangeListener {
    /**
     * Only user drags change hdrBoost, so a progress set from code does not overwrite it.
     */
    override fun onProgressChanged(sb: SeekBar, value: Int, fromUser: Boolean) { if (fromUser) service.hdrBoost = value }
    override fun onStartTrackingTouch(sb: SeekBar) { service.collapseJob?.cancel() }
    override fun onStopTrackingTouch(sb: SeekBar) {
        // Both values are read before launching, so the background write uses the values at
        // release.
        val pkg = service.targetPkg; val v = service.hdrBoost
        service.ioScope.launch { RootConfig.writeHdrBoost(pkg, v) }
        service.scheduleCollapse()
    }
}
