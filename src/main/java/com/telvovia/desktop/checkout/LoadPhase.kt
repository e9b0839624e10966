package com.telvovia.desktop.checkout

/** Where the helper is in the hang ladder. */
enum class LoadPhase { LOADING, RELOAD_OFFERED, RETRYING, SHOWN, BROWSER }
