package com.privevel.companion

/** The wizard's steps, in order. */
internal enum class SetupStep { Root, Overlay, Zygisk, Module, Game }
