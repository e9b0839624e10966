/*
 * Pulls values out of JSON response text with regular expressions rather than a parser, where each
 * helper takes the first match for its key, and parsePrices combines two passes into per-currency
 * plan prices.
 */
package com.telvovia.desktop.license

import com.telvovia.desktop.support.ServerUrl
import com.telvovia.desktop.support.restrictToOwner
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** The string value of the JSON field [name], read by pattern rather than by parsing. */
private fun String.stringField(name: String): String? =
    Regex("\"${Regex.escape(name)}\"\\s*:\\s*\"([^\"]*)\"").find(this)?.groupValues?.get(1)

/** The boolean value of the JSON field [name], read by pattern rather than by parsing. */
private fun String.boolField(name: String): Boolean? =
    Regex("\"${Regex.escape(name)}\"\\s*:\\s*(true|false)").find(this)?.groupValues?.get(1)?.toBoolean()

/** The non-negative integer value of the JSON field [name], or null when absent or too large. */
private fun String.intField(name: String): Int? =
    Regex("\"${Regex.escape(name)}\"\\s*:\\s*(\\d+)").find(this)?.groupValues?.get(1)?.toIntOrNull()

/** [stringField] for callers that hold the body as an argument. */
@JvmName("stringFieldOf")
internal fun stringField(body: String, name: String): String? = body.stringField(name)

/** [boolField] for callers that hold the body as an argument. */
@JvmName("boolFieldOf")
internal fun boolField(body: String, name: String): Boolean? = body.boolField(name)

/** [value] escaped for a JSON string: backslash, quote and control characters. */
internal fun jsonEscaped(value: String): String = buildString {
    value.forEach { c ->
        when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
}

/**
 * The combined gate answer: paid when either the license or the account says so, free when both
 * say no, and no verdict (null) when neither says yes and one could not be reached.
 */
fun combinedEntitlement(license: Boolean?, account: Boolean?): Boolean? = when {
    license == true || account == true -> true
    license == false && account == false -> false
    else -> null
}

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

/**
 * The license server at [ServerUrl.base]: the device token a bought license or a linked phone
 * leaves in [token], the entitlement it gives, the plan prices, linking from a phone and the
 * hosted checkout. Every call blocks, so callers run them off the UI thread.
 */
class LicenseClient(
    private val token: File,
    private val baseUrl: String = ServerUrl.base,
    private val http: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build(),
) {
    /** Prices of one currency; [annualNow] is the discounted annual price, [annualFirstYear] the first-year one. */
    data class PlanPrices(
        val monthly: Double,
        val annual: Double,
        val lifetime: Double?,
        val annualNow: Double?,
        val annualFirstYear: Double?,
    )

    /** A link code to type on the phone, or why none could be had. */
    sealed interface StartResult {
        data class Ready(val code: String, val expiresInSeconds: Long) : StartResult
        data class Failed(val message: String) : StartResult
    }

    /** Where a link code or a checkout's claim code stands. */
    sealed interface PollResult {
        /** Paid or linked: the device token is stored. */
        data object Linked : PollResult
        data object Expired : PollResult
        data class Failed(val message: String) : PollResult
    }

    /** A hosted checkout to open, with the claim code to poll, or why it could not start. */
    sealed interface CheckoutResult {
        data class Ready(val url: String, val code: String, val sessionId: String?) : CheckoutResult
        data class Failed(val message: String) : CheckoutResult
    }

    /** The email and first name the last linked purchase was paid with, for the thank-you page. */
    @Volatile var lastPaidEmail: String? = null
        private set
    @Volatile var lastPaidFirstName: String? = null
        private set

    /** The stored device token, or null when this computer holds no license. */
    fun deviceToken(): String? =
        runCatching { token.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() } }.getOrNull()

    /**
     * Whether the stored license is paid: false without a token or when the server no longer
     * knows it, null when the server could not be asked (no verdict).
     */
    fun checkEntitlement(): Boolean? {
        val device = deviceToken() ?: return false
        return try {
            val response = send(request("/api/license").header("authorization", "Bearer $device").GET())
            when (response.statusCode()) {
                200 -> response.body().boolField("entitled") ?: false
                401, 403, 404 -> false
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Live prices per currency, or null when they could not be fetched. */
    fun prices(): Map<String, PlanPrices>? = try {
        val response = send(request("/api/prices").GET())
        if (response.statusCode() == 200) parsePrices(response.body()) else null
    } catch (_: Exception) {
        null
    }

    /** Ask for a code to link this computer to a purchase made on a phone. */
    fun start(): StartResult = try {
        val response = post("/api/link/start", emptyMap())
        val code = response.body().stringField("code")
        if (response.statusCode() == 200 && code != null) {
            StartResult.Ready(code, response.body().intField("expiresInSeconds")?.toLong() ?: 600L)
        } else {
            StartResult.Failed(response.body().stringField("error") ?: "That didn't work. Try again in a moment.")
        }
    } catch (_: Exception) {
        StartResult.Failed("Couldn't reach the server. Check your connection and try again.")
    }

    /** One check on a link or claim [code]; a linked answer stores its device token. */
    fun poll(code: String): PollResult = try {
        val response = post("/api/link/poll", mapOf("code" to code))
        val body = response.body()
        val device = body.stringField("deviceToken")
        when {
            response.statusCode() == 410 || body.stringField("status") == "expired" -> PollResult.Expired
            response.statusCode() == 200 && body.stringField("status") == "linked" && device != null -> {
                token.parentFile?.mkdirs()
                token.writeText(device)
                restrictToOwner(token)
                lastPaidEmail = body.stringField("email")
                lastPaidFirstName = body.stringField("firstName")
                PollResult.Linked
            }
            response.statusCode() == 200 -> PollResult.Failed("waiting")
            else -> PollResult.Failed(body.stringField("error") ?: "status ${response.statusCode()}")
        }
    } catch (e: Exception) {
        PollResult.Failed(e.message ?: "offline")
    }

    /**
     * Open a hosted checkout for [plan] in [currency] (the server's default when null), with the
     * first-year price when [firstYear], attached to the signed-in account when [bearer] is given.
     */
    fun startCheckout(plan: String, currency: String?, firstYear: Boolean = false, bearer: String? = null): CheckoutResult = try {
        val fields = mutableMapOf("plan" to plan, "firstYear" to firstYear.toString())
        currency?.let { fields["currency"] = it }
        val response = post("/api/checkout/start", fields, bearer)
        val body = response.body()
        val url = body.stringField("url")
        val code = body.stringField("code")
        if (response.statusCode() == 200 && url != null && code != null) {
            CheckoutResult.Ready(url, code, body.stringField("sessionId"))
        } else {
            CheckoutResult.Failed(body.stringField("error") ?: "Couldn't start the checkout. Try again in a moment.")
        }
    } catch (_: Exception) {
        CheckoutResult.Failed("Couldn't reach the server. Check your connection and try again.")
    }

    /** Tell the server the checkout window reported [sessionId] complete; the poll then says whether it was paid. */
    fun completeCheckout(sessionId: String, code: String) {
        runCatching { post("/api/checkout/complete", mapOf("session_id" to sessionId, "code" to code)) }
    }

    private fun request(path: String): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(20))
            .header("accept", "application/json")

    private fun send(builder: HttpRequest.Builder): HttpResponse<String> =
        http.send(builder.build(), HttpResponse.BodyHandlers.ofString())

    private fun post(path: String, fields: Map<String, String>, bearer: String? = null): HttpResponse<String> {
        val json = fields.entries.joinToString(",", "{", "}") { (k, v) -> "\"$k\":\"${jsonEscaped(v)}\"" }
        val builder = request(path).header("content-type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json))
        bearer?.let { builder.header("authorization", "Bearer $it") }
        return send(builder)
    }
}
