package com.privevel.companion

/**
 * Both logging helpers discard their message, so calls produce no output.
 */
internal fun ofgLogE(msg: String) {}

internal fun ofgLogI(msg: String) {}
