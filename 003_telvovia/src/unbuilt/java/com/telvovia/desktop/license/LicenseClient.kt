/*
 * Pulls values out of JSON response text with regular expressions rather than a parser, where each
 * helper takes the first match for its key, and parsePrices combines two passes into per-currency
 * plan prices.
 */
package com.telvovia.desktop.license

/** The string value of the JSON field [name], read by pattern rather than by parsing. */
private fun String.stringField(name: String): String? =
    Regex("\"${Regex.escape(name)}\"\\s*:\\s*\"([^\"]*)\"").find(this)?.groupValues?.get(1)

/** The boolean value of the JSON field [name], read by pattern rather than by parsing. */
private fun String.boolField(name: String): Boolean? =
    Regex("\"${Regex.escape(name)}\"\\s*:\\s*(true|false)").find(this)?.groupValues?.get(1)?.toBoolean()

/** The non-negative integer value of the JSON field [name], or null when absent or too large. */
private fun String.intField(name: String): Int? =
    Regex("\"${Regex.escape(name)}\"\\s*:\\s*(\\d+)").find(this)?.groupValues?.get(1)?.toIntOrNull()

/** Per-currency prices read from a prices response, or null when none are found. The
 *  optional `firstYear` object supplies each currency's first-year price. */
fun parsePrices(body: String): Map<String, LicenseClient.PlanPrices>? {
    // Only a flat firstYear object matches, because its braces may not contain other braces;
    // {"usd":40} gives usd to 40.0, and a missing object gives an empty map.
    val firstYear = Regex("\"firstYear\"\\s*:\\s*\\{([^{}]*)\\}").find(body)?.groupValues?.get(1)
        ?.let { inner ->
            Regex("\"([a-z]{3})\"\\s*:\\s*([0-9.]+)").findAll(inner)
                .associate { it.groupValues[1] to it.groupValues[2].toDouble() }
        } ?: emptyMap()
    // Each currency object must list monthly and then annual; lifetime and annualNow are optional
    // and must follow in that order.
    return Regex(
        "\"([a-z]{3})\"\\s*:\\s*\\{\\s*\"monthly\"\\s*:\\s*([0-9.]+)\\s*,\\s*\"annual\"\\s*:\\s*([0-9.]+)" +
            "(?:\\s*,\\s*\"lifetime\"\\s*:\\s*([0-9.]+))?(?:\\s*,\\s*\"annualNow\"\\s*:\\s*([0-9.]+))?",
    ).findAll(body)
        .associate {
            val currency = it.groupValues[1]
            currency to LicenseClient.PlanPrices(
                it.groupValues[2].toDouble(),
                it.groupValues[3].toDouble(),
                it.groupValues[4].toDoubleOrNull(),
                it.groupValues[5].toDoubleOrNull(),
                firstYear[currency],
            )
        }
        .takeIf { it.isNotEmpty() }
}
