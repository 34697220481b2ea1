package com.privevel.companion

import android.util.Log

/**
 * The floating service's log lines, under the tag "PriveVelFloat": errors and info.
 */
internal fun ofgLogE(msg: String) { Log.e(TAG, msg) }

internal fun ofgLogI(msg: String) { Log.i(TAG, msg) }

private const val TAG = "PriveVelFloat"
