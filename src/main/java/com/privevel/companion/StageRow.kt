package com.privevel.companion

/** One stage row: a [label] with its [ok] and [warn] flags. */
internal data class StageRow(val label: String, val ok: Boolean, val warn: Boolean = false)
