package com.telvovia.desktop.license

/** A plan row for display. */
internal class PlanData(
    val option: OfferOption,
    val name: String,
    val pill: String?,
    val price: String,
    val perMonth: String?,
)
