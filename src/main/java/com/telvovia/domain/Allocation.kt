package com.telvovia.domain

/**
 * A share of a decision's diff credited to a goal. With ConsistentCopyVisibility, copy() is as
 * private as the constructor, so every allocation passes the check in [create].
 */
@ConsistentCopyVisibility
data class Allocation private constructor(
    val id: String,
    /** The decision whose diff is allocated; null for money added to a goal directly. */
    val decisionId: String?,
    val goalId: String,
    val amountCents: Money,
    val mode: AllocationMode,
    val externalTransferId: String?,
) {
    companion object {
        /** Throws IllegalArgumentException when the amount is not positive. */
        fun create(
            id: String,
            decisionId: String?,
            goalId: String,
            amountCents: Money,
            mode: AllocationMode = AllocationMode.VIRTUAL,
            externalTransferId: String? = null,
        ): Allocation {
            require(amountCents > Money.zero) { "allocation must be positive" }
            return Allocation(id, decisionId, goalId, amountCents, mode, externalTransferId)
        }
    }
}
