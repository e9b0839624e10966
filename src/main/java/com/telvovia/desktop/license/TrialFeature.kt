/*
 * Lists the trial features as enum constants that carry no extra data.
 */
package com.telvovia.desktop.license

enum class TrialFeature { PLAN, SYNC, GOALS, WIDGETS, WATCH, LOCK, CATEGORIES, HISTORY, MILESTONES, RECURRING, RECURRING_PLANS }
