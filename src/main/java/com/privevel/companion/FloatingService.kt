package com.privevel.companion

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class FloatingService : Service() {
    var targetPkg = ""
    var hdrGamma = 22
    var hdrBoost = 30
    var hdrCt = 100
    var hdrPw = 203
    var hdrSat = 100
    var upSharp = 20
    var collapseJob: Job? = null
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var prevCpuTicks: RootConfig.CpuTicks? = null

    override fun onBind(intent: Intent?): IBinder? = null

    fun scheduleCollapse() {}

    fun collapse() {}
}
