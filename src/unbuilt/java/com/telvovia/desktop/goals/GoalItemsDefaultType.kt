package com.telvovia.desktop.goals

/**
 * Ignores its argument and always returns null, typed as Nothing?.
 */
object GoalItemsDefaultType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
