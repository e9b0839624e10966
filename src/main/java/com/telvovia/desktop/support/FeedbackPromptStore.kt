/*
 * Persists the feedback-prompt counters, an unsent draft message and email, and an optional
 * scheduled push time in one JSON file in the app storage directory. Every getter rereads and
 * parses the whole file, and every write rebuilds all fields. A change to one field therefore
 * keeps the others by reading them first. Outcomes pass through FeedbackPrompt.applying before
 * they are stored, and missing or unparseable content reads as an empty object.
 */
package com.telvovia.desktop.support

import com.telvovia.domain.FeedbackPrompt
import com.telvovia.domain.FeedbackPromptOutcome
import com.telvovia.domain.FeedbackPromptState
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The counters behind the feedback prompt's cadence. The pure decisions live
 * in the engine ({@link FeedbackPrompt}); this only persists the state and the
 * drafts. An unreadable file resets to the defaults.
 */
class FeedbackPromptStore(
    private val directory: File = AppStorageDirectory.resolve(),
    private val installedAt: () -> Instant = { Stats.installedAt },
) {
    private val file = File(directory, "feedback-prompt.json")

    // A missing file, invalid JSON or a top-level value that is not an object all give an empty
    // object.
    private fun read(): JsonObject =
        runCatching { Json.parseToJsonElement(file.readText()).jsonObject }
            .getOrDefault(JsonObject(emptyMap()))

    private fun write(state: FeedbackPromptState, draftMessage: String, draftEmail: String, pushAt: Instant?) {
        val body = buildJsonObject {
            put(
                "state",
                buildJsonObject {
                    // Only number and boolean values are stored. A value of any other type in the
                    // map is dropped without notice.
                    state.toMap().forEach { (k, v) ->
                        when (v) {
                            is Number -> put(k, v)
                            is Boolean -> put(k, v)
                        }
                    }
                },
            )
            put("draftMessage", draftMessage)
            put("draftEmail", draftEmail)
            if (pushAt != null) put("pushScheduledFor", pushAt.epochSecond)
        }
        // The file is written through a temporary file and then swapped in. Any failure, such as
        // an unwritable directory, is swallowed and leaves the previous file as it was.
        runCatching {
            directory.mkdirs()
            val temp = File(directory, "feedback-prompt.json.tmp")
            temp.writeText(Json.encodeToString(JsonObject.serializer(), body))
            replaceFileAtomically(temp, file)
        }
    }

    var state: FeedbackPromptState
        get() {
            // With no stored state, a default built from installedAt is written back at once, so
            // later reads get the same state.
            val raw = read()["state"] as? JsonObject
                ?: return FeedbackPromptState(installedAt()).also { state = it }
            // booleanOrNull is tried first so that true and false stay booleans. Integers read as
            // Long, while fractional numbers and strings become null.
            val map = raw.mapValues { (_, v) -> (v as? JsonPrimitive)?.let { it.booleanOrNull ?: it.longOrNull } }
            return FeedbackPromptState.fromMap(map)
        }
        private set(value) {
            // The draft and push time are reread before writing, so setting the state keeps them.
            write(value, draftMessage, draftEmail, pushScheduledFor)
        }

    val draftMessage: String
        get() = (read()["draftMessage"] as? JsonPrimitive)?.contentOrNull ?: ""
    val draftEmail: String
        get() = (read()["draftEmail"] as? JsonPrimitive)?.contentOrNull ?: ""
    val pushScheduledFor: Instant?
        get() =
            ((read()["pushScheduledFor"] as? JsonPrimitive)?.longOrNull)
                ?.let(Instant::ofEpochSecond)

    // Reads the current state, lets the engine compute the next one, persists it and returns it.
    fun apply(outcome: FeedbackPromptOutcome): FeedbackPromptState {
        val next = FeedbackPrompt.applying(outcome, state)
        state = next
        return next
    }

    fun saveDraft(message: String, email: String) {
        write(state, message, email, pushScheduledFor)
    }

    fun clearDraft() {
        // Only the draft is cleared; the state and push time are rewritten unchanged.
        saveDraft("", "")
    }

    fun schedulePush(at: Instant?) {
        // Passing null removes the pushScheduledFor key, because write omits it when the value is
        // null.
        write(state, draftMessage, draftEmail, at)
    }
}
