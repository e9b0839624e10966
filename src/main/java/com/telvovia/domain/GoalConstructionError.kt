package com.telvovia.domain

/** Why [Goal.create] refused its inputs. */
sealed class GoalConstructionError(message: String) : Exception(message) {
    /** The target is zero or negative. */
    object TargetNotPositive : GoalConstructionError("target must be positive")

    /** The allocated total is negative. */
    object AllocatedNegative : GoalConstructionError("allocated must not be negative")
}
