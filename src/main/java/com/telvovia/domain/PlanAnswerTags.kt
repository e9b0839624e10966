package com.telvovia.domain

/** The category + goal to stamp onto the decision a plan is answered as. */
data class PlanAnswerTags(val categoryKey: String?, val goalId: String?)
