package com.telvovia.domain

import java.time.ZoneId

/**
 * The user's calendar: the zone local days are read in and the weekday a week starts on. Every
 * day, week and month key ([PeriodKeys]) and every local wall-clock time is computed against it.
 *
 * @property zoneId the user's time zone.
 * @property weekday the first day of the user's week.
 */
data class UserCalendar(val zoneId: ZoneId, val weekday: Weekday)
