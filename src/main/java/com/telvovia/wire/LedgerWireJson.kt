/*
 * Converts a SyncedLedger to UTF-8 JSON bytes and back for LedgerSyncClient. encode writes five
 * top-level arrays, and each array element is an envelope holding id, updatedAt, updatedBy and
 * record. decode reads the same keys back through the per-type decode functions. Any failure while
 * decoding returns null for the whole ledger rather than a partial one. Plans hold epoch
 * milliseconds while the other types hold Instants, so each has its own conversion pair to
 * reference seconds. Money, date literals and recurrence maps share small helpers at the end.
 */
package com.telvovia.wire

import com.telvovia.domain.ActualSource
import com.telvovia.domain.Allocation
import com.telvovia.domain.AllocationMode
import com.telvovia.domain.BaselineSource
import com.telvovia.domain.Confidence
import com.telvovia.domain.DayKey
import com.telvovia.domain.Decision
import com.telvovia.domain.DecisionKind
import com.telvovia.domain.DecisionOption
import com.telvovia.domain.DecisionOptionRole
import com.telvovia.domain.Goal
import com.telvovia.domain.GoalPhotoTextColor
import com.telvovia.domain.GoalStatus
import com.telvovia.domain.LedgerEntry
import com.telvovia.domain.LedgerSyncClient
import com.telvovia.domain.Money
import com.telvovia.domain.MonthKey
import com.telvovia.domain.Plan
import com.telvovia.domain.PlanKind
import com.telvovia.domain.Recurrence
import com.telvovia.domain.RecurringPeriodUnit
import com.telvovia.domain.RecurringRule
import com.telvovia.domain.RecurringRuleStatus
import com.telvovia.domain.SyncedLedger
import com.telvovia.domain.WeekKey

import java.math.BigDecimal
import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Household ledger payload codec: decisions, goals, allocations, plans and recurring rules.
 *
 * - Dates encode as `Double` seconds since the Apple reference epoch,
 *   rendered as an unquoted JSON number literal.
 * - Money travels in integer minor units, never floating currency.
 * - Enums use their `rawValue` strings; parsing is by key and unknown keys
 *   are ignored.
 */
object LedgerWireJson : LedgerSyncClient.LedgerJson {

    /** Seconds between the Apple reference date (2001-01-01) and the Unix epoch. */
    const val APPLE_EPOCH_OFFSET_SECONDS = 978_307_200L

    /**
     * Decoding here reads only the keys it looks up by name, so any extra keys in a payload are
     * never touched.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every top-level key is always written: an empty list becomes an empty array, not a missing
     * key.
     */
    override fun encode(ledger: SyncedLedger): ByteArray {
        val root = buildJsonObject {
            put("decisions", entries(ledger.decisions) { encodeDecision(it) })
            put("goals", entries(ledger.goals) { encodeGoal(it) })
            put("allocations", entries(ledger.allocations) { encodeAllocation(it) })
            put("plans", entries(ledger.plans) { encodePlan(it) })
            put("recurringRules", entries(ledger.recurringRules) { encodeRecurringRule(it) })
        }
        // Serialising the JsonElement tree emits each JsonUnquotedLiteral date as a bare number,
        // exactly as dateLiteral rendered it.
        return json.encodeToString(JsonElement.serializer(), root).toByteArray(Charsets.UTF_8)
    }

    /**
     * Errors are not reported one by one: a missing required key (!!), an unknown enum rawValue
     * (first), or a value of the wrong JSON type all throw. The catch turns any of them into null,
     * so one bad entry discards the entire ledger.
     */
    override fun decode(bytes: ByteArray): SyncedLedger? {
        return try {
            val root = json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject
            SyncedLedger(
                decisions = list(root, "decisions") { decodeDecision(it) },
                goals = list(root, "goals") { decodeGoal(it) },
                allocations = list(root, "allocations") { decodeAllocation(it) },
                plans = list(root, "plans") { decodePlan(it) },
                recurringRules = list(root, "recurringRules") { decodeRecurringRule(it) },
            )
        } catch (e: Exception) {
            null // a malformed payload decodes to null
        }
    }

    /**
     * List order is kept, and the record closure is applied to the unwrapped record only. The
     * envelope fields are the same for all five types.
     */
    private fun <T> entries(
        entries: List<LedgerEntry<T>>,
        record: (T) -> JsonObject,
    ): JsonArray = buildJsonArray {
        entries.forEach { entry ->
            add(
                buildJsonObject {
                    put("id", entry.id)
                    // For example, an Instant 1.25 s after the reference date has epoch millis
                    // 978307201250, which is written as 1.25.
                    put("updatedAt", dateLiteral(appleSeconds(entry.updatedAt)))
                    put("updatedBy", entry.updatedBy)
                    put("record", record(entry.record))
                },
            )
        }
    }

    /**
     * list mirrors entries. Each element must be an object with id, updatedAt, updatedBy and
     * record, and the record is handed to the type's decoder.
     */
    private fun <T> list(
        root: JsonObject,
        key: String,
        record: (JsonObject) -> T,
    ): List<LedgerEntry<T>> {
        // A missing key yields an empty list, but a key that is present with a non-array value
        // (including JSON null) throws.
        val array = root[key]?.jsonArray ?: emptyList()
        return array.map { element ->
            val obj = element.jsonObject
            LedgerEntry(
                id = obj.str("id")!!,
                updatedAt = instant(obj.num("updatedAt")!!),
                updatedBy = obj.str("updatedBy")!!,
                record = record(obj["record"]!!.jsonObject),
            )
        }
    }

    // -- Decision

    internal fun encodeDecision(d: Decision) = buildJsonObject {
        put("id", d.id)
        put("occurredAt", dateLiteral(appleSeconds(d.occurredAt)))
        // Day and month keys round-trip through their toString form. On decode, the DayKey(String)
        // and MonthKey(String) constructors must accept that text, or the !! throws.
        put("dayKey", d.dayKey.toString())
        // The week key is the only nested key object: three ints under isoYear, isoWeek and
        // firstWeekday.
        put(
            "weekKey",
            buildJsonObject {
                put("isoYear", d.weekKey.year)
                put("isoWeek", d.weekKey.week)
                put("firstWeekday", d.weekKey.firstWeekday)
            },
        )
        put("monthKey", d.monthKey.toString())
        put("kind", d.kind.rawValue)
        // Optional fields are omitted when null rather than written as JSON null. Decode reads an
        // absent key back as null.
        d.label?.let { put("label", it) }
        d.categoryKey?.let { put("categoryKey", it) }
        // baselineCents, actualCents and diffCents are each written as they stand; decode does not
        // recompute diffCents.
        put("baselineCents", moneyJson(d.baselineCents))
        put("actualCents", moneyJson(d.actualCents))
        put("diffCents", moneyJson(d.diffCents))
        put("baselineSource", d.baselineSource.rawValue)
        put("actualSource", d.actualSource.rawValue)
        d.confidence?.let { put("confidence", it.rawValue) }
        d.note?.let { put("note", it) }
        // Options keep their order. Each option has a role, an optional label and an amount.
        put(
            "options",
            buildJsonArray {
                d.options.forEach { option ->
                    add(
                        buildJsonObject {
                            put("role", option.role.rawValue)
                            option.label?.let { put("label", it) }
                            put("amountCents", moneyJson(option.amountCents))
                        },
                    )
                }
            },
        )
        d.recurringRuleId?.let { put("recurringRuleId", it) }
        d.deletedAt?.let { put("deletedAt", dateLiteral(appleSeconds(it))) }
    }

    /**
     * Rebuilds through Decision.restore. Enum fields are matched by rawValue with first, so an
     * unrecognised value throws and decode returns null. An absent confidence gives null, but a
     * present unknown one throws.
     */
    internal fun decodeDecision(o: JsonObject): Decision {
        val week = o["weekKey"]!!.jsonObject
        return Decision.restore(
            id = o.str("id")!!,
            occurredAt = instant(o.num("occurredAt")!!),
            dayKey = DayKey(o.str("dayKey")!!)!!,
            weekKey = WeekKey(
                year = week["isoYear"]!!.jsonPrimitive.int,
                week = week["isoWeek"]!!.jsonPrimitive.int,
                firstWeekday = week["firstWeekday"]!!.jsonPrimitive.int,
            ),
            monthKey = MonthKey(o.str("monthKey")!!)!!,
            kind = DecisionKind.entries.first { it.rawValue == o.str("kind") },
            label = o.str("label"),
            categoryKey = o.str("categoryKey"),
            baselineCents = o.money("baselineCents"),
            actualCents = o.money("actualCents"),
            diffCents = o.money("diffCents"),
            baselineSource = BaselineSource.entries.first { it.rawValue == o.str("baselineSource") },
            actualSource = ActualSource.entries.first { it.rawValue == o.str("actualSource") },
            confidence = o.str("confidence")?.let { raw -> Confidence.entries.first { it.rawValue == raw } },
            note = o.str("note"),
            options = o["options"]?.jsonArray.orEmpty().map { element ->
                val option = element.jsonObject
                // An absent options key decodes as an empty list.
                DecisionOption(
                    role = DecisionOptionRole.entries.first { it.rawValue == option.str("role") },
                    label = option.str("label"),
                    amountCents = option.money("amountCents"),
                )
            },
            recurringRuleId = o.str("recurringRuleId"),
            deletedAt = o.num("deletedAt")?.let { instant(it) },
        )
    }

    // -- Goal

    internal fun encodeGoal(g: Goal) = buildJsonObject {
        put("id", g.id)
        put("name", g.name)
        put("targetCents", moneyJson(g.targetCents))
        put("allocatedCents", moneyJson(g.allocatedCents))
        g.photoRef?.let { put("photoRef", it) }
        g.targetDate?.let { put("targetDate", dateLiteral(appleSeconds(it))) }
        put("status", g.status.rawValue)
        // LIGHT is never written. decodeGoal falls back to LIGHT when the key is absent, so both
        // colours round-trip with only the non-LIGHT one on the wire.
        if (g.photoTextColor != GoalPhotoTextColor.LIGHT) {
            put("photoTextColor", g.photoTextColor.rawValue)
        }
    }

    /**
     * Rebuilds through Goal.create. targetDate is optional, while status must match a GoalStatus
     * rawValue.
     */
    internal fun decodeGoal(o: JsonObject) = Goal.create(
        id = o.str("id")!!,
        name = o.str("name")!!,
        targetCents = o.money("targetCents"),
        allocatedCents = o.money("allocatedCents"),
        photoRef = o.str("photoRef"),
        targetDate = o.num("targetDate")?.let { instant(it) },
        status = GoalStatus.entries.first { it.rawValue == o.str("status") },
        photoTextColor = o.str("photoTextColor")
            ?.let { raw -> GoalPhotoTextColor.entries.first { it.rawValue == raw } }
            ?: GoalPhotoTextColor.LIGHT,
    )

    // -- Allocation

    internal fun encodeAllocation(a: Allocation) = buildJsonObject {
        put("id", a.id)
        a.decisionId?.let { put("decisionId", it) }
        put("goalId", a.goalId)
        put("amountCents", moneyJson(a.amountCents))
        put("mode", a.mode.rawValue)
        a.externalTransferId?.let { put("externalTransferId", it) }
    }

    /**
     * decisionId and externalTransferId are optional. goalId and mode are required.
     */
    internal fun decodeAllocation(o: JsonObject) = Allocation.create(
        id = o.str("id")!!,
        decisionId = o.str("decisionId"),
        goalId = o.str("goalId")!!,
        amountCents = o.money("amountCents"),
        mode = AllocationMode.entries.first { it.rawValue == o.str("mode") },
        externalTransferId = o.str("externalTransferId"),
    )

    // -- Plan

    internal fun encodePlan(p: Plan) = buildJsonObject {
        put("id", p.id)
        put("label", p.label)
        put("plannedCents", moneyJson(p.plannedCents))
        // Plan times are epoch-millisecond Longs, so they use appleSecondsFromMillis; for example,
        // 978307200000 ms is written as 0.
        put("checkInAt", dateLiteral(appleSecondsFromMillis(p.checkInAtMillis)))
        put("expiresAt", dateLiteral(appleSecondsFromMillis(p.expiresAtMillis)))
        p.answeredAtMillis?.let { put("answeredAt", dateLiteral(appleSecondsFromMillis(it))) }
        p.decisionId?.let { put("decisionId", it) }
        // As PersistenceStore writes them: no kind for SPEND, and no key for an absent tag or link.
        p.kind.takeIf { it != PlanKind.SPEND }?.let { put("kind", it.wireName) }
        p.categoryKey?.let { put("categoryKey", it) }
        p.goalId?.let { put("goalId", it) }
        // The recurrence's own wire map is converted to JSON by wireJson, and decodePlan reverses
        // it with plain.
        p.recurrence?.let { put("recurrence", wireJson(it.toWire())) }
        p.templateId?.let { put("templateId", it) }
        p.occurrenceKey?.let { put("occurrenceKey", it) }
    }

    /**
     * Times go straight back to milliseconds via millis, with no Instant in between. The kind
     * string, or null when absent, is passed to PlanKind.fromWire unchanged.
     */
    internal fun decodePlan(o: JsonObject) = Plan(
        id = o.str("id")!!,
        label = o.str("label")!!,
        plannedCents = o.money("plannedCents"),
        checkInAtMillis = millis(o.num("checkInAt")!!),
        expiresAtMillis = millis(o.num("expiresAt")!!),
        answeredAtMillis = o.num("answeredAt")?.let { millis(it) },
        decisionId = o.str("decisionId"),
        kind = PlanKind.fromWire(o.str("kind")),
        categoryKey = o.str("categoryKey"),
        goalId = o.str("goalId"),
        recurrence = (o["recurrence"] as? JsonObject)?.let { r -> Recurrence.fromWire(r.mapValues { plain(it.value) }) },
        templateId = o.str("templateId"),
        occurrenceKey = o.str("occurrenceKey"),
    )

    // -- Recurring rule

    internal fun encodeRecurringRule(r: RecurringRule) = buildJsonObject {
        put("id", r.id)
        r.label?.let { put("label", it) }
        r.categoryKey?.let { put("categoryKey", it) }
        put("previousCents", moneyJson(r.previousCents))
        put("newCents", moneyJson(r.newCents))
        put("periodUnit", r.periodUnit.rawValue)
        put("startsOn", r.startsOn.toString())
        // maxPeriods is always written and read back as an Int, so it is required on decode.
        put("maxPeriods", r.maxPeriods)
        put("status", r.status.rawValue)
        // When present, the last materialised key must parse as a DayKey, or decoding fails.
        r.lastMaterialisedKey?.let { put("lastMaterialisedKey", it.toString()) }
    }

    internal fun decodeRecurringRule(o: JsonObject) = RecurringRule.create(
        id = o.str("id")!!,
        label = o.str("label"),
        categoryKey = o.str("categoryKey"),
        previousCents = o.money("previousCents"),
        newCents = o.money("newCents"),
        periodUnit = RecurringPeriodUnit.entries.first { it.rawValue == o.str("periodUnit") },
        startsOn = DayKey(o.str("startsOn")!!)!!,
        maxPeriods = o["maxPeriods"]!!.jsonPrimitive.int,
        status = RecurringRuleStatus.entries.first { it.rawValue == o.str("status") },
        lastMaterialisedKey = o.str("lastMaterialisedKey")?.let { DayKey(it)!! },
    )

    // -- Shared shapes

    private fun moneyJson(m: Money) = buildJsonObject {
        // Amounts are wrapped as {"cents": n}. JsonObject.money reads them back with .int, so a
        // value outside Int range or a fractional value throws.
        put("cents", m.cents)
    }

    /** A bare (unquoted) JSON numeric literal for a date in Apple reference seconds. */
    private fun dateLiteral(seconds: Double): JsonElement =
        JsonUnquotedLiteral(
            BigDecimal.valueOf(seconds).stripTrailingZeros().toPlainString(),
        )

    /** A recurrence's wire map (strings, whole numbers, lists and maps) as JSON, and back. */
    private fun wireJson(v: Any?): JsonElement = when (v) {
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k as String to wireJson(x) })
        is List<*> -> JsonArray(v.map(::wireJson))
        is Number -> JsonPrimitive(v)
        else -> JsonPrimitive(v as String?)
    }

    /**
     * This is the inverse of wireJson. Quoted values return as Strings, and unquoted values return
     * as Ints when their text parses as one. JSON null, booleans, fractions and numbers outside
     * Int range all become null; for example, {"n":3,"s":"x"} becomes a map of 3 and "x".
     */
    private fun plain(e: JsonElement): Any? = when (e) {
        is JsonObject -> e.mapValues { plain(it.value) }
        is JsonArray -> e.map(::plain)
        else -> e.jsonPrimitive.let { if (it.isString) it.content else it.contentOrNullSafe()?.toIntOrNull() }
    }

    private fun JsonObject.money(key: String) =
        Money(this[key]!!.jsonObject["cents"]!!.jsonPrimitive.int)

    /**
     * toEpochMilli truncates below a millisecond before the division, so encoded seconds carry at
     * most three decimal places.
     */
    private fun appleSeconds(instant: Instant): Double =
        instant.toEpochMilli() / 1_000.0 - APPLE_EPOCH_OFFSET_SECONDS

    private fun instant(appleSeconds: Double): Instant =
        Instant.ofEpochMilli(millis(appleSeconds))

    private fun appleSecondsFromMillis(epochMillis: Long): Double =
        epochMillis / 1_000.0 - APPLE_EPOCH_OFFSET_SECONDS

    /**
     * Rounding to the nearest millisecond absorbs double error in the seconds value, so 1.25 maps
     * back to exactly 978307201250. Negative seconds (before the reference date) convert the same
     * way.
     */
    private fun millis(appleSeconds: Double): Long =
        Math.round((appleSeconds + APPLE_EPOCH_OFFSET_SECONDS) * 1_000.0)

    /**
     * Returns the text of any primitive, so a number stored under a string key is read as its
     * digits. An object or array value makes jsonPrimitive throw.
     */
    private fun JsonObject.str(key: String): String? =
        this[key]?.jsonPrimitive?.contentOrNullSafe()

    /**
     * A present value that is not numeric makes .double throw, which decode turns into null.
     */
    private fun JsonObject.num(key: String): Double? =
        this[key]?.jsonPrimitive?.doubleOrNullSafe()

    /**
     * JsonNull is itself a JsonPrimitive whose content is the text "null". Checking for it first
     * keeps that text from reaching callers as a real string.
     */
    private fun JsonPrimitive.contentOrNullSafe(): String? =
        if (this is JsonNull) null else content

    /**
     * The same JsonNull guard as contentOrNullSafe, so a JSON null date reads as absent instead of
     * failing to parse.
     */
    private fun JsonPrimitive.doubleOrNullSafe(): Double? =
        if (this is JsonNull) null else double
}
