package com.telvovia.desktop.support

import com.telvovia.domain.Money

/** A goal as shown in a widget. */
data class WidgetGoal(
    val name: String,
    val saved: Money,
    val target: Money,
    val photoRef: String?,
)
