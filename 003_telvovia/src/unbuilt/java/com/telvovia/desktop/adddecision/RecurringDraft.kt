package com.telvovia.desktop.adddecision

import java.time.DayOfWeek

/**
 * Sunday-first day numbering: 1=Sun … 7=Sat.
 */
private fun DayOfWeek.sundayFirst(): Int = value % 7 + 1
