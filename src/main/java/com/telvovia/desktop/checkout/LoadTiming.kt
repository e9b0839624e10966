package com.telvovia.desktop.checkout

/** Timing knobs. */
data class LoadTiming(val reloadAfterMs: Long = 5_000, val browserAfterMs: Long = 5_000)
