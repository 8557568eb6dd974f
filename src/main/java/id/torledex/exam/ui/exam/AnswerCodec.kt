/*
 * Turns exam answers into JSON objects and reads them back from stored raw strings, with one
 * encoder and one decoder for each question type. Each encoder writes fixed keys, plus a constant
 * "index" number, and the matching decoder reads those same keys. Decoders parse leniently: null,
 * blank, malformed or wrongly shaped input gives an empty result rather than an exception. When
 * the matching, true/false or agree/disagree encoders get the full list of ids, they fill in every
 * slot and also write ANSWERED_KEYS. The decoders then use that list to keep only the entries the
 * user set.
 */
package id.torledex.exam.ui.exam

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object AnswerCodec {
    // Lists the keys the user actually answered, so unanswered defaults can be dropped when decoding.
    private const val ANSWERED_KEYS = "_answered_keys"

    /**
     * Lenient parser shared by every decoder through element(); the object holds no other state.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The id is written under both "jawab" and "optionId"; choiceValue reads "optionId" first and
     * falls back to "jawab".
     */
    fun choice(optionId: String): JsonElement = buildJsonObject {
        put("index", 0)
        put("jawab", optionId)
        put("optionId", optionId)
    }

    fun essay(text: String): JsonElement = buildJsonObject {
        put("text", text)
    }

    fun shortAnswer(text: String): JsonElement = buildJsonObject {
        put("index", 0)
        put("isian", text)
    }

    fun complexChoice(optionIds: Set<String>): JsonElement = buildJsonObject {
        put("index", 0)
        put("jawab_complex", optionIds.toJsonArray())
    }

    /**
     * With both id lists given, every source gets a pair and ANSWERED_KEYS is written. With only
     * sourceIds, each source is listed in order with no answered list. With neither, the non-blank
     * pairs are written as given.
     */
    fun matching(
        values: Map<String, String>,
        sourceIds: List<String> = emptyList(),
        targetIds: List<String> = emptyList(),
    ): JsonElement {
        // Blank keys or targets are dropped before pairing, so they can never reach
        // completeMatchingPairs or ANSWERED_KEYS.
        val normalizedValues = values
            .filterKeys { key -> key.isNotBlank() }
            .filterValues { value -> value.isNotBlank() }
        val effectivePairs = when {
            sourceIds.isNotEmpty() && targetIds.isNotEmpty() ->
                completeMatchingPairs(normalizedValues, sourceIds, targetIds)
            // Uses the unfiltered map, so a source with no pick becomes a pair with an empty
            // target; pairArrayObject later skips that pair when decoding.
            sourceIds.isNotEmpty() -> sourceIds.map { sourceId -> sourceId to values[sourceId].orEmpty() }
            else -> normalizedValues.toList()
        }
        return buildJsonObject {
            put("index", 2)
            put("menjodohkan", JsonArray(effectivePairs.map { (sourceId, targetId) ->
                buildJsonArray {
                    add(JsonPrimitive(sourceId))
                    add(JsonPrimitive(targetId))
                }
            }))
            // Every source now has a filled-in pair, so this list is the only way decoding can
            // tell real picks from auto-filled ones. It keeps only the picks that stand in the
            // pairs as given, so a repeated or unknown target that was replaced is not listed.
            if (sourceIds.isNotEmpty() && targetIds.isNotEmpty()) {
                put(
                    ANSWERED_KEYS,
                    normalizedValues.keys
                        .filter { key -> (key to normalizedValues.getValue(key)) in effectivePairs }
                        .toJsonArray(),
                )
            }
        }
    }

    /**
     * Ids in sourceIds that are missing from optionIds are appended in sourceIds order. For
     * example, options [b, a] with sources [a, b, c] become [b, a, c]. Duplicates already present
     * in optionIds are kept.
     */
    fun ordering(optionIds: List<String>, sourceIds: List<String> = emptyList()): JsonElement {
        val normalizedOptionIds = if (sourceIds.isEmpty()) {
            optionIds
        } else {
            optionIds + sourceIds.filterNot { sourceId -> sourceId in optionIds }
        }
        return buildJsonObject {
            put("index", 0)
            put("mengurutkan", normalizedOptionIds.toJsonArray())
        }
    }

    /**
     * With optionIds, every option is written and an unset one becomes 0. For example, [p, q] with
     * {p: true} gives {p: 1, q: 0} and answered [p], which trueFalseValues decodes back to {p:
     * true}.
     */
    fun trueFalse(values: Map<String, Boolean>, optionIds: List<String> = emptyList()): JsonElement = buildJsonObject {
        put("index", 5)
        put(
            "benar_salah",
            buildJsonObject {
                if (optionIds.isEmpty()) {
                    values.forEach { (key, value) -> put(key, if (value) 1 else 0) }
                } else {
                    optionIds.forEach { key ->
                        put(key, if (values[key] == true) 1 else 0)
                    }
                }
            },
        )
        if (optionIds.isNotEmpty()) {
            put(ANSWERED_KEYS, values.keys.toJsonArray())
        }
    }

    /**
     * Keys come from optionIds when given, otherwise from the map itself; ANSWERED_KEYS is written
     * only in the first case.
     */
    fun agreeDisagree(
        values: Map<String, AgreeDisagreeAnswerValue>,
        optionIds: List<String> = emptyList(),
    ): JsonElement = buildJsonObject {
        put("index", 6)
        val keys = if (optionIds.isEmpty()) values.keys.toList() else optionIds
        put(
            "setuju_tidak",
            buildJsonObject {
                keys.forEach { key ->
                    val answer = values[key] ?: AgreeDisagreeAnswerValue(value = "tidak")
                    put(
                        key,
                        buildJsonObject {
                            put("argument", answer.argument)
                            // Only the exact string "setuju" gives 1; any other value gives 0.
                            put("val", if (answer.value == "setuju") 1 else 0)
                        },
                    )
                }
            },
        )
        if (optionIds.isNotEmpty()) {
            put(ANSWERED_KEYS, values.keys.toJsonArray())
        }
    }

    /**
     * simulationNotes reads back only "notes".
     */
    fun simulation(notes: String, completed: Boolean): JsonElement = buildJsonObject {
        put("notes", notes)
        put("completed", completed)
    }

    /**
     * Returns null when the input is not a JSON object or has neither key.
     */
    fun choiceValue(raw: String?): String? {
        val answer = element(raw)?.jsonObjectOrNull() ?: return null
        val selected = answer["optionId"] ?: answer["jawab"]
        return selected?.jsonPrimitive?.contentOrNull
    }

    fun essayValue(raw: String?): String =
        element(raw)?.jsonObjectOrNull()?.get("text")?.jsonPrimitive?.contentOrNull.orEmpty()

    fun shortAnswerValue(raw: String?): String =
        element(raw)?.jsonObjectOrNull()?.get("isian")?.jsonPrimitive?.contentOrNull.orEmpty()

    fun complexChoiceValues(raw: String?): Set<String> = element(raw)
        ?.jsonObjectOrNull()
        ?.get("jawab_complex")
        ?.stringArray()
        ?.toSet()
        .orEmpty()

    /**
     * The pair array is tried first, and a plain object of source-to-target strings is the
     * fallback. For stored data that has ANSWERED_KEYS, only the listed sources survive, so
     * targets that were auto-filled are not returned.
     */
    fun matchingValues(raw: String?): Map<String, String> {
        val answer = element(raw)?.jsonObjectOrNull()
            ?: return emptyMap()
        val answeredKeys = answer[ANSWERED_KEYS]
            ?.stringArray()
            ?.toSet()
        val menjodohkan = answer["menjodohkan"] ?: return emptyMap()
        // If the value is not an array, pairArrayObject returns null. If it is an array,
        // toStringObject returns null, so the result is an empty map.
        val parsedValues = menjodohkan.pairArrayObject()
            ?: menjodohkan.toStringObject()
            ?: emptyMap()
        return if (answeredKeys != null) {
            parsedValues.filterKeys { key -> key in answeredKeys }
        } else {
            parsedValues
        }
    }

    fun orderingValues(raw: String?): List<String> = element(raw)
        ?.jsonObjectOrNull()
        ?.get("mengurutkan")
        ?.stringArray()
        .orEmpty()

    /**
     * Values may be JSON booleans or 1/0 numbers. Entries that are neither are dropped, and
     * ANSWERED_KEYS then filters out defaults that were filled in.
     */
    fun trueFalseValues(raw: String?): Map<String, Boolean> {
        val answer = element(raw)?.jsonObjectOrNull()
            ?: return emptyMap()
        val answeredKeys = answer[ANSWERED_KEYS]
            ?.stringArray()
            ?.toSet()
        val parsedValues = answer["benar_salah"]
            ?.jsonObjectOrNull()
            ?.mapValuesNotNull { it.value.booleanAnswerOrNull() }
            .orEmpty()
        return if (answeredKeys != null) {
            parsedValues.filterKeys { key -> key in answeredKeys }
        } else {
            parsedValues
        }
    }

    fun agreeDisagreeValues(raw: String?): Map<String, AgreeDisagreeAnswerValue> {
        val answer = element(raw)?.jsonObjectOrNull()
            ?: return emptyMap()
        val answeredKeys = answer[ANSWERED_KEYS]
            ?.stringArray()
            ?.toSet()
        val setujuTidak = answer["setuju_tidak"] ?: return emptyMap()
        // The nested {argument, val} form is tried first. If no entry parses, each plain string
        // value is taken as the answer itself, with an empty argument.
        val objectValues = setujuTidak.toAgreeDisagreeValuesObject()
            ?: setujuTidak.toStringObject()?.mapValues { AgreeDisagreeAnswerValue(it.value) }
        return if (objectValues != null) {
            if (answeredKeys != null) {
                objectValues.filterKeys { key -> key in answeredKeys }
            } else {
                objectValues
            }
        } else {
            emptyMap()
        }
    }

    fun simulationNotes(raw: String?): String =
        element(raw)?.jsonObjectOrNull()?.get("notes")?.jsonPrimitive?.contentOrNull.orEmpty()

    private fun Collection<String>.toJsonArray(): JsonArray = buildJsonArray {
        forEach { value -> add(JsonPrimitive(value)) }
    }

    // Keeps each valid, not yet used target per source and fills the remaining sources
    // with the targets nobody picked, in order.
    private fun completeMatchingPairs(
        normalizedValues: Map<String, String>,
        sourceIds: List<String>,
        targetIds: List<String>,
    ): List<Pair<String, String>> {
        val usedTargets = linkedSetOf<String>()
        // associateWith visits sources in order, and usedTargets.add runs only after the other
        // checks pass. So the first source to claim a valid target keeps it, and a later duplicate
        // gets null. For example, with sources [a, b, c], targets [x, y, z] and picks {a: y, b: y,
        // c: q}, a keeps y while b and c get null.
        val selectedBySource = sourceIds.associateWith { sourceId ->
            normalizedValues[sourceId]
                ?.takeIf { targetId ->
                    targetId.isNotBlank() && targetId in targetIds && usedTargets.add(targetId)
                }
        }
        // Targets that no source kept, in targetIds order; in the example above, [x, z].
        val missingTargets = targetIds.filterNot { targetId -> targetId in usedTargets }.iterator()
        // Sources without a kept pick take the next free target, so b gets x and c gets z. If the
        // targets run out, the source is left out of the result.
        return sourceIds.mapNotNull { sourceId ->
            val targetId = selectedBySource[sourceId] ?: missingTargets.nextOrNull()
            targetId?.let { sourceId to it }
        }
    }

    private fun Map<String, String>.toJsonObject(): JsonObject = buildJsonObject {
        forEach { (key, value) -> put(key, value) }
    }

    private fun <T> Iterator<T>.nextOrNull(): T? = if (hasNext()) next() else null

    /**
     * Returns an empty list if the element is not an array or holds a non-primitive item; JSON
     * null items are skipped.
     */
    private fun JsonElement.stringArray(): List<String> = runCatching {
        jsonArray.mapNotNull { item -> item.jsonPrimitive.contentOrNull }
    }.getOrDefault(emptyList())

    private fun JsonElement.toStringObject(): Map<String, String>? = jsonObjectOrNull()
        ?.mapValuesNotNull { entry -> entry.value.jsonPrimitive.contentOrNull }

    /**
     * Entries without an integer "val" are dropped; 1 maps to "setuju" and any other integer maps
     * to "tidak". An empty result becomes null so that agreeDisagreeValues tries the string form
     * next.
     */
    private fun JsonElement.toAgreeDisagreeValuesObject(): Map<String, AgreeDisagreeAnswerValue>? = jsonObjectOrNull()
        ?.mapValuesNotNull { entry ->
            val item = entry.value.jsonObjectOrNull() ?: return@mapValuesNotNull null
            val score = item["val"]?.intAnswerOrNull() ?: return@mapValuesNotNull null
            AgreeDisagreeAnswerValue(
                value = if (score == 1) "setuju" else "tidak",
                argument = item["argument"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
        }
        ?.takeIf { it.isNotEmpty() }

    /**
     * A single item that is not an array makes the whole call return null. Pairs with a missing or
     * blank side are skipped, and a repeated source keeps its last target.
     */
    private fun JsonElement.pairArrayObject(): Map<String, String>? = runCatching {
        jsonArray.mapNotNull { item ->
            val pair = item.jsonArray
            val source = pair.getOrNull(0)?.jsonPrimitive?.contentOrNull
            val target = pair.getOrNull(1)?.jsonPrimitive?.contentOrNull
            if (!source.isNullOrBlank() && !target.isNullOrBlank()) source to target else null
        }.toMap()
    }.getOrNull()

    private fun JsonElement.booleanAnswerOrNull(): Boolean? {
        // An integer 1 counts as true and any other integer as false; for example, 2 decodes to
        // false.
        return jsonPrimitive.booleanOrNull ?: intAnswerOrNull()?.let { it == 1 }
    }

    private fun JsonElement.intAnswerOrNull(): Int? {
        val primitive = jsonPrimitive
        // The trimmed fallback accepts padded text such as " 1 ", which intOrNull alone rejects.
        return primitive.intOrNull ?: primitive.contentOrNull?.trim()?.toIntOrNull()
    }

    /**
     * Drops entries whose transform gives null and keeps the remaining entries in their original
     * order.
     */
    private fun <T : Any> Map<String, JsonElement>.mapValuesNotNull(
        transform: (Map.Entry<String, JsonElement>) -> T?,
    ): Map<String, T> = mapNotNull { entry ->
        transform(entry)?.let { value -> entry.key to value }
    }.toMap()

    /**
     * Returns null instead of throwing when the element is not an object.
     */
    private fun JsonElement.jsonObjectOrNull() = runCatching { jsonObject }.getOrNull()

    /**
     * A null, blank or unparsable string gives null, which every decoder turns into its empty
     * result.
     */
    private fun element(raw: String?): JsonElement? = raw
        ?.takeIf { it.isNotBlank() }
        ?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() }

    /**
     * value is compared only against the literal "setuju" when encoding; argument defaults to
     * empty.
     */
    data class AgreeDisagreeAnswerValue(
        val value: String,
        val argument: String = "",
    )
}
