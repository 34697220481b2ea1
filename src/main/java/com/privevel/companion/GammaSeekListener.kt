package com.privevel.companion

import android.widget.SeekBar
import kotlinx.coroutines.launch

/**
 * HDR gamma slider. The stored gamma is the slider progress offset by 18;
 * the value is written out when the user releases the thumb.
 */
class GammaSeekListener(private val service: FloatingService) : SeekBar.OnSeekBarChangeListener {
    /**
     * Only user drags update the gamma; progress 0 stores 18.
     */
    override fun onProgressChanged(sb: SeekBar?, v: Int, fromUser: Boolean) {
        if (fromUser) service.hdrGamma = v + 18
    }
    /**
     * Cancelling the pending collapse keeps the panel open while the thumb is held.
     */
    override fun onStartTrackingTouch(sb: SeekBar?) { service.collapseJob?.cancel() }
    override fun onStopTrackingTouch(sb: SeekBar?) {
        // Package and gamma are captured before launch, so the background write uses their values
        // at release.
        val pkg = service.targetPkg
        val gamma = service.hdrGamma
        service.ioScope.launch { RootConfig.writeHdrGamma(pkg, gamma) }
        service.scheduleCollapse()
    }
}
