package com.telvovia.domain

/** The milestones a person can reach: kept totals in whole major units, and decision counts. */
enum class MilestoneKind {
    KEPT_100, KEPT_500, KEPT_1000,
    TEN_DECISIONS, TWENTY_FIVE_DECISIONS, FIFTY_DECISIONS, ONE_HUNDRED_DECISIONS,
}
