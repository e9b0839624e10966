package com.telvovia.desktop.support

/** The steps of the log flow. */
enum class LogStep { CATEGORY, DETAILS, READY, SPENT, SHOW, DONE }
