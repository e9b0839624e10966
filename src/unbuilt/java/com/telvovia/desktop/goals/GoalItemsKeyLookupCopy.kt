package com.telvovia.desktop.goals

/**
 * Maps an index to key applied to the item there.
 */
class GoalItemsKeyLookupCopy(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
