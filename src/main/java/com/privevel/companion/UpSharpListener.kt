/*
 * Turns an inverted slider into the service's upSharp and, once the drag ends, writes that value
 * for targetPkg through RootConfig on ioScope, then schedules the collapse again.
 */
package com.privevel.companion

import android.widget.SeekBar
import kotlinx.coroutines.launch

class UpSharpListener(private val service: FloatingService) : SeekBar.OnSeekBarChangeListener {
    // The slider is inverted: the sharpness value is 100 minus the slider position.
    override fun onProgressChanged(sb: SeekBar, value: Int, fromUser: Boolean) { if (fromUser) service.upSharp = 100 - value }
    override fun onStartTrackingTouch(sb: SeekBar) { service.collapseJob?.cancel() }
    override fun onStopTrackingTouch(sb: SeekBar) {
        // Releasing at position 30 stores and writes 70, and position 100 writes 0.
        val pkg = service.targetPkg; val v = service.upSharp
        service.ioScope.launch { RootConfig.writeUpSharp(pkg, v) }
        service.scheduleCollapse()
    }
}
