package com.privevel.companion

import android.widget.SeekBar
import kotlinx.coroutines.launch

/** HDR pw slider: each progress step adds 10 on top of a base of 100. */
class PwSeekListener(private val service: FloatingService) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, v: Int, fromUser: Boolean) {
        // Progress 5 gives 100 + 5 * 10 = 150.
        if (fromUser) service.hdrPw = 100 + v * 10
    }
    override fun onStartTrackingTouch(sb: SeekBar?) { service.collapseJob?.cancel() }
    override fun onStopTrackingTouch(sb: SeekBar?) {
        val pkg = service.targetPkg
        val pw = service.hdrPw
        service.ioScope.launch { RootConfig.writeHdrPw(pkg, pw) }
        service.scheduleCollapse()
    }
}
