package com.telvovia.desktop.adddecision

/** The starting values an edit carries into the form. */
internal data class EditStart(
    val baseline: String,
    val actual: String,
    val label: String,
    val categoryKey: String?,
    val goalId: String?,
)
