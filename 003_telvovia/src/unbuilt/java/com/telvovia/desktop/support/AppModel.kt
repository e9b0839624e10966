package com.telvovia.desktop.support

/** 5 years. */
private const val GENERATED_PLAN_LIFETIME_MILLIS = 5L * 365 * 24 * 60 * 60 * 1000
