package com.telvovia.desktop.support

/** The "plan a check-in" flow's steps, in order. */
enum class PlanStep { CATEGORY, DETAILS, READY, CHECK_IN, PLAN, SPENT, SHOW, DONE }
