// Stand-in for the exam server the app talks to (the real one can't be had here): in-memory state seeded from exam-data.json, with read-only views for tests.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class Peserta(val id: String, val noUjian: String, val password: String, val qrToken: String, val suspendReason: String?, val json: JsonObject)

class Jadwal(val id: String, val alias: String, val lama: Int, val token: String?, val json: JsonObject, val soals: List<JsonObject>) {
    val needsToken: Boolean get() = (json["setting"] as? JsonObject).str("token").let { it == "1" || it.equals("true", true) }
}

/** One participant's sitting of one schedule. status: 0 dipilih, 3 berlangsung, 1 selesai. */
class Ujian(val id: Int, val peserta: Peserta, val jadwal: Jadwal) {
    var status = DIPILIH
    var startedAt: Long? = null
    var outCounter = 0
    var blockReason: String? = null
    var hasil: String? = null
    val answers = LinkedHashMap<String, JsonObject>()

    fun jawabanId(soal: JsonObject): String = (peserta.id.toLong() * 10_000 + soal.str("id").toLong()).toString()
    fun endsAt(): Long = (startedAt ?: 0L) + jadwal.lama * 60_000L

    companion object {
        const val DIPILIH = 0
        const val SELESAI = 1
        const val BERLANGSUNG = 3
    }
}

data class ExamResult(val noUjian: String, val jadwalId: String, val alias: String, val hasil: String)

class ExamState(data: JsonObject) {
    val exitLimit: Int = data.str("exit_limit").toInt()
    val exitActivityTypes: Set<String> = data.arr("exit_activity_types").map { it.text() }.toSet()
    internal val peserta: Map<String, Peserta> = data.arr("peserta").map { it.jsonObject }.associate { p ->
        p.str("no_ujian") to Peserta(
            p.str("id"), p.str("no_ujian"), p.str("password"), p.str("qr_token"), p.str("suspend_reason").ifBlank { null },
            JsonObject(p.filterKeys { it in setOf("id", "nama", "no_ujian", "sesi") }),
        )
    }
    internal val jadwals: Map<String, Jadwal> = data.arr("jadwals").map { it.jsonObject }.associate { j ->
        j.str("id") to Jadwal(
            j.str("id"), j.str("alias"), j.str("lama").toInt(), j.str("token").ifBlank { null },
            JsonObject(j.filterKeys { it in setOf("id", "alias", "lama", "mulai", "tanggal", "setting") }),
            j.arr("soal").map { it.jsonObject },
        )
    }
    internal val tokens = LinkedHashMap<String, String>()
    internal val ujians = mutableListOf<Ujian>()
    internal val activities = mutableListOf<Pair<String, String>>()
    internal val realtime = mutableListOf<JsonElement>()
    internal var lastId = 0

    /** The participant's exam that is chosen (0) or running (3), if any. */
    internal fun current(p: Peserta): Ujian? = ujians.lastOrNull { it.peserta == p && it.status != Ujian.SELESAI }

    /** Running exams whose time is up end by themselves and are scored. */
    internal fun expire(now: Long) = ujians.filter { it.status == Ujian.BERLANGSUNG && now >= it.endsAt() }.forEach(::finish)

    internal fun finish(u: Ujian) {
        val right = u.jadwal.soals.count { isCorrect(it, u.answers[u.jawabanId(it)]) }
        u.hasil = Math.round(100.0 * right / u.jadwal.soals.size.coerceAtLeast(1)).toString()
        u.status = Ujian.SELESAI
    }

    // Read-only views for tests.
    /** Stored answers of a participant (all sittings), keyed by jawaban_id, as the app POSTed them. */
    @Synchronized fun answersOf(noUjian: String): Map<String, JsonObject> =
        ujians.filter { it.peserta.noUjian == noUjian }.flatMap { it.answers.entries }.associate { it.key to it.value }

    /** activity_type of each activity a participant sent, in order. */
    @Synchronized fun activitiesOf(noUjian: String): List<String> = activities.filter { it.first == noUjian }.map { it.second }

    /** payload of each answer.updated message received over the realtime socket, in order. */
    @Synchronized fun realtimePayloads(): List<JsonElement> = realtime.toList()

    @Synchronized fun isLoggedIn(noUjian: String): Boolean = noUjian in tokens.values

    @Synchronized fun results(): List<ExamResult> = ujians.filter { it.status == Ujian.SELESAI }
        .map { ExamResult(it.peserta.noUjian, it.jadwal.id, it.jadwal.alias, it.hasil.orEmpty()) }

    companion object {
        fun load(resource: String = "exam-data.json"): ExamState {
            val text = ExamState::class.java.classLoader.getResourceAsStream(resource)?.use { it.readBytes().decodeToString() }
                ?: error("Resource $resource tidak ditemukan di classpath")
            return ExamState(Json.parseToJsonElement(text).jsonObject)
        }
    }
}

internal fun JsonElement?.text(): String = (this as? JsonPrimitive)?.contentOrNull.orEmpty()
internal fun JsonObject?.str(key: String): String = this?.get(key).text()
internal fun JsonObject?.arr(key: String): JsonArray = this?.get(key) as? JsonArray ?: JsonArray(emptyList())
