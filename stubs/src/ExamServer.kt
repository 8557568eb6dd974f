// Stand-in for the exam server the app talks to (the real one can't be had here): MockWebServer routes for api/mobile/*, the realtime WebSocket, and main().
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ExamServer(val state: ExamState = ExamState.load(), val clock: () -> Long = System::currentTimeMillis) {
    internal val server = MockWebServer()
    private val random = SecureRandom()

    private var port = 0

    /** "http://127.0.0.1:PORT/"; only after start(). */
    val baseUrl: String
        get() {
            check(port != 0) { "ExamServer belum dijalankan" }
            return "http://127.0.0.1:$port/"
        }

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                synchronized(state) { route(request) }
            } catch (e: Exception) {
                reply(500, fail("Kesalahan server: ${e.message}"))
            }
        }
        // An explicit port makes MockWebServer set SO_REUSEADDR, so a later ExamServer can take the same port again.
        val loopback = InetAddress.getByName("127.0.0.1")
        this.port = if (port != 0) port else ServerSocket(0, 1, loopback).use { it.localPort }
        server.start(loopback, this.port)
    }

    fun shutdown() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        val now = clock()
        state.expire(now)
        val path = request.requestUrl?.encodedPath.orEmpty().trim('/')
        val call = "${request.method} $path"
        val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
        when {
            call == "GET api/mobile/health" -> return reply(200, buildJsonObject {
                put("status", "ok"); put("app", "torledex-exam"); put("service", "mobile-api")
            })
            call == "POST api/mobile/logedin" ->
                return login(state.peserta[body.str("no_ujian").trim()]?.takeIf { it.password == body.str("password") }, "No ujian atau password salah")
            call == "POST api/mobile/login-qr" ->
                return login(state.peserta[body.str("n").trim()]?.takeIf { it.qrToken == body.str("q").trim() }, "QR login tidak dikenali")
            request.method == "GET" && path.startsWith("storage/") -> return asset(path)
        }
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer").trim()
        val p = state.tokens[token]?.let { state.peserta[it] } ?: return reply(401, fail("Unauthenticated."))
        val u = state.current(p)
        return when (call) {
            "GET api/mobile/realtime" -> MockResponse().withWebSocketUpgrade(RealtimeListener())
            "POST api/mobile/logout" -> { state.tokens.remove(token); ok("Logout berhasil") }
            "GET api/mobile/peserta-authenticated" -> ok("Peserta terautentikasi") { put("data", p.json) }
            "GET api/mobile/jadwals/peserta" -> ok("Jadwal peserta") {
                put("data", JsonArray(state.jadwals.values.filter { finished(p, it) == null }.map { it.json }))
            }
            "POST api/mobile/ujians/start" -> startUjian(p, u, body)
            "POST api/mobile/ujians/start/time" -> when {
                u == null -> reply(200, fail("Belum ada ujian yang dipilih"))
                u.blockReason != null -> reply(200, fail(u.blockReason!!))
                else -> {
                    if (u.status == Ujian.DIPILIH) { u.status = Ujian.BERLANGSUNG; u.startedAt = now }
                    ok("Waktu ujian dimulai") { put("data", ujianJson(u)) }
                }
            }
            "GET api/mobile/ujians/peserta" -> ok("Ujian peserta") { put("data", JsonArray(listOfNotNull(u?.let(::ujianJson)))) }
            "GET api/mobile/ujians/state" -> ok(if (u == null) "Tidak ada ujian aktif" else "Status ujian") {
                put("data", u?.let(::ujianJson) ?: JsonArray(emptyList()))
            }
            "GET api/mobile/ujians/filled" -> running(u) ?: ok("Soal ujian") {
                put("detail", buildJsonObject {
                    put("id", u!!.id); put("jadwal_id", u.jadwal.json["id"]!!)
                    put("sisa_waktu", ((u.endsAt() - now) / 1000).coerceAtLeast(0))
                    put("created_at", Instant.ofEpochMilli(u.startedAt!!).toString())
                })
                put("data", JsonArray(u!!.jadwal.soals.map { soal -> row(u, soal) }))
            }
            "POST api/mobile/ujian" -> running(u) ?: run {
                val soal = u!!.jadwal.soals.firstOrNull { u.jawabanId(it) == body.str("jawaban_id") }
                    ?: return reply(200, fail("Jawaban ${body.str("jawaban_id")} tidak ditemukan pada ujian ini"))
                val answer = JsonObject(body.filterKeys { it in ANSWER_KEYS && body[it] != JsonNull })
                if (answer.isEmpty()) u.answers.remove(u.jawabanId(soal)) else u.answers[u.jawabanId(soal)] = answer
                ok("Jawaban tersimpan")
            }
            "POST api/mobile/ujians/activity" -> activity(p, u, body)
            "GET api/mobile/ujian/selesai" -> when {
                u != null && u.status == Ujian.BERLANGSUNG -> {
                    state.finish(u)
                    ok("Ujian berhasil diselesaikan") { put("data", resultJson(u)) }
                }
                u != null -> reply(200, fail("Ujian belum dimulai"))
                else -> state.ujians.lastOrNull { it.peserta == p }?.let { last -> ok("Ujian sudah diselesaikan") { put("data", resultJson(last)) } }
                    ?: reply(200, fail("Tidak ada ujian yang sedang berlangsung"))
            }
            "POST api/mobile/ujian/hasils" -> ok("Hasil ujian") {
                put("data", JsonArray(state.ujians.filter { it.peserta == p && it.status == Ujian.SELESAI }.map(::resultJson)))
            }
            else -> reply(404, fail("Endpoint $call tidak ditemukan"))
        }
    }

    private fun login(p: Peserta?, wrong: String): MockResponse = when {
        p == null -> reply(401, buildJsonObject { put("success", false); put("status", "failed"); put("message", wrong) })
        p.suspendReason != null -> reply(200, buildJsonObject {
            put("success", false); put("status", "suspend"); put("message", "Akun peserta ditangguhkan"); put("reason", p.suspendReason)
        })
        p.noUjian in state.tokens.values -> reply(200, buildJsonObject {
            put("success", false); put("status", "loggedin"); put("message", "Peserta sudah login di perangkat lain, minta proktor untuk mereset")
        })
        else -> {
            val secret = (1..40).map { "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"[random.nextInt(62)] }.joinToString("")
            val token = "${++state.lastId}|$secret"
            state.tokens[token] = p.noUjian
            reply(200, buildJsonObject {
                put("success", true); put("status", "success"); put("message", "Login berhasil"); put("token", token); put("data", p.json)
            })
        }
    }

    private fun startUjian(p: Peserta, u: Ujian?, body: JsonObject): MockResponse {
        val jadwal = state.jadwals[body.str("jadwal_id").trim()] ?: return reply(200, fail("Jadwal ujian tidak ditemukan"))
        val token = body.str("token").trim()
        val refusal = when {
            u != null && u.status == Ujian.BERLANGSUNG && u.jadwal != jadwal -> "Masih ada ujian lain yang sedang berlangsung"
            finished(p, jadwal) != null -> "Ujian ${jadwal.alias} sudah selesai dikerjakan"
            jadwal.needsToken && token.isEmpty() -> "Token ujian wajib diisi"
            jadwal.needsToken && !token.equals(jadwal.token, ignoreCase = true) -> "Token ujian salah"
            else -> null
        }
        if (refusal != null) return reply(200, fail(refusal))
        val chosen = u?.takeIf { it.jadwal == jadwal } ?: Ujian(++state.lastId, p, jadwal).also {
            if (u != null) state.ujians.remove(u)
            state.ujians += it
        }
        return ok("Ujian ${jadwal.alias} dipilih") { put("data", ujianJson(chosen)) }
    }

    private fun activity(p: Peserta, u: Ujian?, body: JsonObject): MockResponse {
        val type = body.str("activity_type").trim()
        state.activities += p.noUjian to type
        if (u == null || u.status != Ujian.BERLANGSUNG) return ok("Aktivitas dicatat") { put("data", buildJsonObject { put("status", 1) }) }
        if (type in state.exitActivityTypes) {
            u.outCounter++
            if (u.outCounter > state.exitLimit && u.blockReason == null) {
                u.blockReason = "Anda keluar dari halaman ujian lebih dari ${state.exitLimit} kali. Hubungi proktor."
            }
        }
        return ok("Aktivitas dicatat") {
            put("data", buildJsonObject {
                put("status", if (u.blockReason == null) 1 else 0)
                put("message", if (u.blockReason == null) "Aktivitas dicatat" else "Ujian diblokir")
                put("block_reason", u.blockReason)
                put("detail", buildJsonObject { put("jadwal_id", u.jadwal.json["id"]!!); put("out_ujian_counter", u.outCounter) })
            })
        }
    }

    /** null when [u] is running and not blocked, else the refusal. */
    private fun running(u: Ujian?): MockResponse? = when {
        u == null -> reply(200, fail("Tidak ada ujian yang sedang berlangsung"))
        u.status != Ujian.BERLANGSUNG -> reply(200, fail("Ujian belum dimulai"))
        u.blockReason != null -> reply(200, fail(u.blockReason!!))
        else -> null
    }

    private fun finished(p: Peserta, jadwal: Jadwal) = state.ujians.firstOrNull { it.peserta == p && it.jadwal == jadwal && it.status == Ujian.SELESAI }

    private fun row(u: Ujian, soal: JsonObject): JsonObject {
        val answer = u.answers[u.jawabanId(soal)]
        return buildJsonObject {
            put("id", u.jawabanId(soal).toLong())
            put("answered", if (answer == null) 0 else 1)
            put("soal", publicSoal(soal, answer, baseUrl))
            answer?.forEach { (key, value) -> put(key, value) }
        }
    }

    private fun ujianJson(u: Ujian) = buildJsonObject {
        put("id", u.id); put("jadwal_id", u.jadwal.json["id"]!!); put("status_ujian", u.status)
        put("out_ujian_counter", u.outCounter)
        put("status", if (u.blockReason == null) 1 else 0)
        put("block_reason", u.blockReason)
        put("jadwal", u.jadwal.json)
    }

    private fun resultJson(u: Ujian) = buildJsonObject { put("jadwal_id", u.jadwal.json["id"]!!); put("alias", u.jadwal.alias); put("hasil", u.hasil) }

    private fun asset(path: String): MockResponse = when {
        path.endsWith(".png") -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(Base64.getDecoder().decode(PNG)))
        path.endsWith(".wav") -> MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(silentWav()))
        else -> reply(404, fail("File tidak ditemukan"))
    }

    private inner class RealtimeListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            if (message.str("type") == "answer.updated") synchronized(state) { state.realtime += message["payload"] ?: JsonNull }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    private companion object {
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

        fun reply(code: Int, body: JsonObject) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json").setBody(body.toString())

        fun ok(message: String, fill: JsonObjectBuilder.() -> Unit = {}) =
            reply(200, buildJsonObject { put("success", true); put("message", message); fill() })

        fun fail(message: String) = buildJsonObject { put("success", false); put("message", message) }

        /** Half a second of 8 kHz 8-bit mono silence. */
        fun silentWav(): ByteArray = ByteBuffer.allocate(44 + 4000).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + 4000); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(4000); repeat(4000) { put(128.toByte()) }
        }.array()
    }
}

fun main(args: Array<String>) {
    val server = ExamServer()
    server.start(args.getOrNull(0)?.toInt() ?: 0)
    println(server.baseUrl)
    Thread.currentThread().join()
}
