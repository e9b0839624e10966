package com.telvovia.desktop.license

/** One plan option. */
private data class Plan(
    val id: String,
    val price: String,
    val period: String,
    val note: String?,
)
