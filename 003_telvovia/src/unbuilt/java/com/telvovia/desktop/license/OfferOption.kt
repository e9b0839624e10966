package com.telvovia.desktop.license

/** The plan the user is buying. */
internal enum class OfferOption { PAY_NOW, TRIAL, LIFETIME, MONTHLY }
