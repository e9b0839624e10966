package com.telvovia.desktop.goals

/**
 * Maps an index to contentType applied to the item at that position.
 */
class GoalItemsTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
