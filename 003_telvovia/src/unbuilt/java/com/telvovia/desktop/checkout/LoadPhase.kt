package com.telvovia.desktop.checkout

/** Where the helper is in the hang ladder. */
internal enum class LoadPhase { LOADING, RELOAD_OFFERED, RETRYING, SHOWN, BROWSER }
