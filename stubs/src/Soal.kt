// Stand-in for the exam server the app talks to (the real one can't be had here): how questions are shown to the app and how stored answers are scored.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Answer fields of a POST api/mobile/ujian body that are stored and echoed back by ujians/filled. */
internal val ANSWER_KEYS = listOf("jawab", "essy", "isian", "jawab_complex", "menjodohkan", "mengurutkan", "benar_salah", "setuju_tidak")

/**
 * The soal as the app sees it: without benar/kunci, a relative audio made absolute, matching rows
 * pairing each left side with its stored (else a shifted) right side, ordering options in the
 * stored (else reversed) order. The app reads matching and ordering answers back from that order.
 */
internal fun publicSoal(soal: JsonObject, answer: JsonObject?, baseUrl: String): JsonObject {
    val options = soal.arr("jawabans").map { it.jsonObject }
    val shown: List<JsonElement> = when (soal.str("tipe_soal")) {
        "5" -> {
            val picks = pairsOf(answer?.get("menjodohkan"))
            val targets = options.map { it["b"]!!.jsonObject }
            val free = (targets.drop(1) + targets.take(1)).toMutableList()
            val chosen = options.map { row -> free.firstOrNull { it.str("id") == picks[row["a"]?.jsonObject.str("id")] }?.also { free.remove(it) } }
            options.mapIndexed { i, row -> buildJsonObject { put("a", row["a"]!!); put("b", chosen[i] ?: free.removeAt(0)) } }
        }
        "7" -> {
            val order = ids(answer?.get("mengurutkan"))
            val byId = options.associateBy { it.str("id") }
            (order.mapNotNull { byId[it] } + options.reversed().filter { it.str("id") !in order }).map(::withoutKey)
        }
        else -> options.map(::withoutKey)
    }
    return buildJsonObject {
        soal.forEach { (key, value) ->
            when (key) {
                "jawabans", "kunci" -> Unit
                "audio" -> put(key, value.text().let { if (it.startsWith("http")) it else baseUrl + it.trimStart('/') })
                else -> put(key, value)
            }
        }
        put("jawabans", JsonArray(shown))
    }
}

private fun withoutKey(option: JsonObject) = JsonObject(option - "benar")

internal fun isCorrect(soal: JsonObject, answer: JsonObject?): Boolean {
    if (answer == null) return false
    val options = soal.arr("jawabans").map { it.jsonObject }
    val right = options.filter { it.str("benar") == "1" }.map { it.str("id") }
    val kunci = soal.str("kunci").trim()
    return when (soal.str("tipe_soal")) {
        "2" -> kunci.isNotEmpty() && answer.str("essy").contains(kunci, ignoreCase = true)
        "6" -> answer.str("isian").ifBlank { answer.str("essy") }.trim().equals(kunci, ignoreCase = true)
        "4" -> ids(answer["jawab_complex"]).toSet() == right.toSet()
        "5" -> pairsOf(answer["menjodohkan"]) == options.associate { it["a"]?.jsonObject.str("id") to it["b"]?.jsonObject.str("id") }
        "7" -> ids(answer["mengurutkan"]) == options.map { it.str("id") }
        "8" -> (normalized(answer["benar_salah"]) as? JsonObject).let { given ->
            options.all { o -> given?.get(o.str("id"))?.let(::flag) == o.str("benar") }
        }
        "9" -> (normalized(answer["setuju_tidak"]) as? JsonObject).let { given ->
            options.all { o -> given?.get(o.str("id"))?.let { flag((it as? JsonObject)?.get("val") ?: it) } == o.str("benar") }
        }
        else -> answer.str("jawab") in right
    }
}

/** Answers may arrive as JSON text ("[1,2]") as well as JSON; both are read alike. */
private fun normalized(element: JsonElement?): JsonElement? {
    val text = (element as? JsonPrimitive)?.text()?.trim() ?: return element
    return if (text.startsWith("[") || text.startsWith("{")) runCatching { Json.parseToJsonElement(text) }.getOrNull() else element
}

private fun ids(element: JsonElement?): List<String> = (normalized(element) as? JsonArray)?.map { it.text() }.orEmpty()

private fun flag(element: JsonElement?): String = when (element.text().lowercase()) {
    "1", "true", "setuju" -> "1"
    else -> "0"
}

/** menjodohkan as [[left, right], ...] (what the app sends) or {left: right}. */
private fun pairsOf(element: JsonElement?): Map<String, String> = when (val value = normalized(element)) {
    is JsonArray -> value.mapNotNull { pair -> (pair as? JsonArray)?.takeIf { it.size >= 2 }?.let { it[0].text() to it[1].text() } }.toMap()
    is JsonObject -> value.mapValues { it.value.text() }
    else -> emptyMap()
}
