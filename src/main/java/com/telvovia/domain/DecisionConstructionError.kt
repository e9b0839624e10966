package com.telvovia.domain

/** Why [Decision.create] refused its inputs. Thrown before any state changes. */
sealed class DecisionConstructionError(message: String) : Exception(message) {
    /** The baseline (what would have been spent) is zero or negative. */
    object BaselineNotPositive : DecisionConstructionError("baseline must be positive")

    /** The actual amount spent is negative. */
    object ActualNegative : DecisionConstructionError("actual must not be negative")

    /** The actual reaches the baseline, so nothing was kept. */
    object NotADiff : DecisionConstructionError("actual must be below baseline")
}
