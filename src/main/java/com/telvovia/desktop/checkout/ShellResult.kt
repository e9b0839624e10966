package com.telvovia.desktop.checkout

/** Result of a shell command: success plus captured output. */
data class ShellResult(val ok: Boolean, val out: String = "")
