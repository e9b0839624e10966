package com.telvovia.desktop.support

import androidx.compose.runtime.Composable
import com.telvovia.desktop.generated.resources.Res
import com.telvovia.desktop.generated.resources.category_coffee
import com.telvovia.desktop.generated.resources.category_dining
import com.telvovia.desktop.generated.resources.category_entertainment
import com.telvovia.desktop.generated.resources.category_groceries
import com.telvovia.desktop.generated.resources.category_other
import com.telvovia.desktop.generated.resources.category_shopping
import com.telvovia.desktop.generated.resources.category_subscriptions
import com.telvovia.desktop.generated.resources.category_transportation
import org.jetbrains.compose.resources.stringResource

/**
 * One allowed spend category, drawn from a closed list of identifiers. [displayName] maps the stored
 * [key] for display only; the [key] itself is what gets stored.
 */
internal data class CategoryOption(val key: String) {

    val displayName: String
        /**
         * Must be read during composition, since stringResource is composable. The !! never throws
         * because displayName returns null only for a null key.
         */
        @Composable get() = Companion.displayName(key)!!

    /**
     * Equality is by key alone, so CategoryOption("dining") equals the matching entry in all.
     */
    companion object {
        /** The full fixed list. */
        val all: List<CategoryOption> = listOf(
            "dining", "coffee", "shopping", "subscriptions",
            "groceries", "transportation", "entertainment", "other"
        ).map { CategoryOption(it) }

        /**
         * Maps a stored category [key] to its display label. Unknown keys are shown with their first
         * letter capitalized so a legacy/custom value still renders.
         */
        @Composable
        fun displayName(key: String?): String? = when (key) {
            // A missing category stays null rather than getting a label.
            null -> null
            "dining" -> stringResource(Res.string.category_dining)
            "coffee" -> stringResource(Res.string.category_coffee)
            "shopping" -> stringResource(Res.string.category_shopping)
            "subscriptions" -> stringResource(Res.string.category_subscriptions)
            "groceries" -> stringResource(Res.string.category_groceries)
            "transportation" -> stringResource(Res.string.category_transportation)
            "entertainment" -> stringResource(Res.string.category_entertainment)
            "other" -> stringResource(Res.string.category_other)
            else -> key.replaceFirstChar { it.uppercase() }
        }
    }
}
