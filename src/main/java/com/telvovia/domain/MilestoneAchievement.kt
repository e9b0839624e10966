package com.telvovia.domain

/** A measure a milestone is reached on: an amount kept, or a number of decisions. */
sealed interface MilestoneAchievement {
    /** Kept in total, in minor units. */
    data class Kept(val money: Money) : MilestoneAchievement

    /** Live decisions logged. */
    data class Decisions(val count: Int) : MilestoneAchievement
}
