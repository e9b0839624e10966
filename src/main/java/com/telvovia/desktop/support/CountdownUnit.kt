package com.telvovia.desktop.support

/** A unit a countdown is measured in; pluralised per locale at the call site. */
enum class CountdownUnit { MINUTE, HOUR, DAY }
