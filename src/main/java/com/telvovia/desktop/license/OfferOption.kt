package com.telvovia.desktop.license

/** The plan the user is buying. */
enum class OfferOption(val plan: String) { PAY_NOW("annual"), TRIAL("annual_trial"), LIFETIME("lifetime"), MONTHLY("monthly") }
