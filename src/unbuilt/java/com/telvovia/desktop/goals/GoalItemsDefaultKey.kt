/*
 * Function object that ignores its argument and always returns null.
 */
package com.telvovia.desktop.goals

object GoalItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
