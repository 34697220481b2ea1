package com.privevel.companion

/** The wizard's steps, in order. */
private enum class SetupStep { Root, Overlay, Zygisk, Module, Game }
