package com.telvovia.domain

/** The rule every new allocation must pass before it is stored. */
object AllocationPolicy {
    /**
     * Throws IllegalArgumentException unless [candidate] belongs to [decision], the decision is
     * live, and the decision's allocations in [existing] plus the candidate stay within its diff:
     * a diff of 500 can be split 300 + 200 but not 300 + 300.
     */
    fun validate(candidate: Allocation, existing: List<Allocation>, decision: Decision) {
        require(candidate.decisionId == decision.id) { "allocation is for another decision" }
        require(decision.deletedAt == null) { "decision is deleted" }
        val already = Money.sum(existing.filter { it.decisionId == decision.id }.map { it.amountCents })
        require(already + candidate.amountCents <= decision.diffCents) { "allocations exceed the diff" }
    }
}
