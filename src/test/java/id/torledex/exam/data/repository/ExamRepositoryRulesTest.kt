/*
 * Runs the app's own repository, taken from the application container, against a local
 * MockWebServer. setUp clears the stored session and saves the server's address as the server
 * config. Each test scripts replies per path with reply, calls repository methods, and checks the
 * returned value, the stored session and what was sent. requestedPaths and takeRequest consume the
 * server's record of requests, so whatever one check takes is gone for the next. Most tests call
 * signIn first because their endpoints need a bearer token.
 */
package id.torledex.exam.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.Worker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import id.torledex.exam.ExamApplication
import id.torledex.exam.data.config.ServerConfigStore
import id.torledex.exam.data.config.SessionStore
import id.torledex.exam.data.model.ActiveExamDto
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.ExamResultDto
import id.torledex.exam.data.model.ParticipantDto
import id.torledex.exam.data.model.QuestionType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import retrofit2.Response

/** The repository's response rules, against a MockWebServer answering each path with scripted replies. */
@RunWith(AndroidJUnit4::class)
class ExamRepositoryRulesTest {
    private val app: ExamApplication get() = ApplicationProvider.getApplicationContext()
    private val repository get() = app.container.repository
    /**
     * The test thread writes this map and MockWebServer's threads read it, hence the concurrent
     * map; keys are paths without the /api/mobile/ prefix.
     */
    private val replies = ConcurrentHashMap<String, ArrayDeque<MockResponse>>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Each path answers its replies in turn and then keeps answering the last one; unscripted paths 404.
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Stripping the prefix lets reply("logedin", ...) answer requests to
                // /api/mobile/logedin.
                val queue = replies[request.requestUrl!!.encodedPath.removePrefix("/api/mobile/")]
                    ?: return MockResponse().setResponseCode(404)
                // The lock guards the ArrayDeque, which is not thread-safe, and the size test
                // never removes the last reply. With replies 500 then 200, the first call takes
                // the 500 and the 200 answers every later call.
                return synchronized(queue) { if (queue.size > 1) queue.removeFirst() else queue.first() }
            }
        }
    }
    /**
     * id and sesi are numbers here, and the login test expects them as the strings "7" and "2" in
     * the saved AuthSession.
     */
    private val participant = """{"id":7,"nama":"Ani","no_ujian":"U-001","sesi":2}"""

    @Before
    fun setUp() {
        // saveAnswer enqueues the sync job; its worker is a no-op here so it sends nothing to the scripted server.
        val noOpWorkers = object : WorkerFactory() {
            override fun createWorker(context: Context, name: String, params: WorkerParameters) =
                object : Worker(context, params) { override fun doWork() = Result.success() }
        }
        // SynchronousExecutor runs enqueued work on the calling thread, and with the factory above
        // every worker returns success at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).setWorkerFactory(noOpWorkers).build(),
        )
        // The server must be started before server.url can give the address saved below.
        server.start()
        runBlocking {
            // Clearing the session and config, then saving this run's URL, makes each test start
            // signed out and pointed at this server's port.
            SessionStore(app).clear()
            ServerConfigStore(app).clear()
            ServerConfigStore(app).save(server.url("/").toString())
        }
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own server and reply map;
     * shutdown frees the port.
     */
    @After
    fun tearDown() = server.shutdown()

    /**
     * Replaces any earlier queue for the path, so scripted replies not yet used are dropped.
     */
    private fun reply(path: String, vararg replies: Pair<Int, String>) {
        this.replies[path] = ArrayDeque(replies.map { (code, body) -> MockResponse().setResponseCode(code).setBody(body) })
    }

    private fun signIn() = runBlocking {
        // Writes the session straight to the store without any request; its token "1|secret" is
        // the bearer the answer test expects.
        SessionStore(app).save(AuthSession("1|secret", "S1", ParticipantDto("7", "Ani", "U-001")))
    }

    private fun storedSession() = runBlocking { repository.session.first() }

    /** Paths requested since the last call, in order. */
    private fun requestedPaths(): List<String> =
        generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.map { it.path!!.removePrefix("/api/mobile/") }.toList()

    /**
     * Gives the exception the block threw, or fails the test with an AssertionError if the block
     * returned normally.
     */
    private fun failure(block: suspend () -> Unit): Throwable =
        runBlocking { runCatching { block() }.exceptionOrNull() } ?: throw AssertionError("expected a failure")

    /**
     * Comparing parsed elements ignores key order and spacing in request bodies.
     */
    private fun json(text: String): JsonElement = Json.parseToJsonElement(text)

    @Test
    fun manualLoginRefusesErrorsLoggedInSuspendAndBadTokensThenSavesTheSession() {
        // Each call rescripts logedin with a single reply, so the failure reflects that body
        // alone.
        fun loginError(code: Int, body: String): String? {
            reply("logedin", code to body)
            return failure { repository.loginManual("U-001", "pw") }.message
        }
        // A 401 gives the body's message unchanged.
        assertEquals("Password salah", loginError(401, """{"message":"Password salah"}"""))
        // Already logged in and suspended are read before the HTTP code.
        assertEquals(
            "User sudah login, minta proktor untuk mereset",
            loginError(409, """{"status":"loggedin","message":"Sudah login"}"""),
        )
        assertEquals(
            "Terdeteksi curang",
            loginError(403, """{"status":"Suspend","message":"Login ditolak","data":{"reason":"Terdeteksi curang"}}"""),
        )
        // A 200 marked success still fails when the token has no "|".
        assertEquals(
            "Format token login tidak valid. Silakan login ulang.",
            loginError(200, """{"status":"success","token":"no-bar","data":$participant}"""),
        )
        // None of the refused logins stored a session.
        assertNull(storedSession())

        reply("logedin", 200 to """{"status":"success","token":"5|tok","data":$participant}""")
        val session = runBlocking { repository.loginManual("U-001", "pw") }
        assertEquals(AuthSession("5|tok", "2", ParticipantDto("7", "Ani", "U-001")), session)
        assertEquals(session, storedSession())
        // A zero timeout makes takeRequest return null once nothing is pending, which ends the
        // sequence; last() thus consumes every request and keeps the successful login, sent last.
        val sent = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.last()
        assertEquals(json("""{"no_ujian":"U-001","password":"pw"}"""), json(sent.body.readUtf8()))
    }

    @Test
    fun qrLoginGivesTheServerMessageForLoggedInAndNeedsASuccessFlagWithoutStatus() {
        val qr = """{"n":"U-001","q":"qr-9"}"""
        // For a manual login, loggedin yields a fixed text; here the QR path returns the server's
        // own message.
        reply("login-qr", 200 to """{"status":"loggedin","message":"Sudah login di perangkat lain"}""")
        assertEquals("Sudah login di perangkat lain", failure { repository.loginWithQr(qr) }.message)
        // With no status, a missing success flag fails; "1" counts as success and "peserta" stands in for "data".
        reply("login-qr", 200 to """{"token":"5|tok","data":$participant}""")
        assertEquals("Login gagal", failure { repository.loginWithQr(qr) }.message)
        assertNull(storedSession())

        reply("login-qr", 200 to """{"success":"1","token":" 5|tok ","peserta":$participant}""")
        // The token " 5|tok " is trimmed to "5|tok" both in the result and in the store.
        assertEquals("5|tok", runBlocking { repository.loginWithQr(qr) }.token)
        assertEquals("5|tok", storedSession()?.token)
        // Every QR request sent the scanned text, unchanged, as its JSON body.
        val bodies = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.map { json(it.body.readUtf8()) }.toSet()
        assertEquals(setOf(json(qr)), bodies)
    }

    @Test
    fun activeExamIsReadFromAnObjectOrAnArrayPreferringStatus3AndA404MeansNone() {
        signIn()
        reply("ujians/peserta", 200 to """{"success":true,"data":{"jadwal_id":"J1","status_ujian":3,"status":1,"out_ujian_counter":2}}""")
        var home = runBlocking { repository.loadExamHome() }
        // In the object form, status_ujian fills the exam status and status becomes
        // participantStatus.
        assertEquals(ActiveExamDto("J1", 3, outUjianCounter = 2, participantStatus = 1), home.activeExam)
        // A live exam (status 3) skips the schedules and results.
        assertEquals(listOf("ujians/peserta"), requestedPaths())

        // From an array, the status 3 element J2 wins although it is not first; without one, J3
        // with status 2 is taken rather than J1.
        reply("ujians/peserta", 200 to """{"data":[{"jadwal_id":"J1","status":1},{"jadwal_id":"J2","status":3},{"jadwal_id":"J3","status":2}]}""")
        assertEquals("J2", runBlocking { repository.loadExamHome() }.activeExam?.jadwalId)
        reply("ujians/peserta", 200 to """{"data":[{"jadwal_id":"J1","status":1},{"jadwal_id":"J3","status":2}]}""")
        assertEquals("J3", runBlocking { repository.loadExamHome() }.activeExam?.jadwalId)
        // Consumes the two array loads' requests so the next path check sees only the third
        // load's.
        requestedPaths()

        // A 404 with an empty body counts as no active exam rather than a failure, so the load
        // goes on to schedules and results.
        reply("ujians/peserta", 404 to "")
        reply("jadwals/peserta", 200 to """{"success":true,"data":[]}""")
        reply("ujian/hasils", 200 to """{"data":[{"alias":"Matematika","hasil":"88"},{"hasil":"70"}]}""")
        home = runBlocking { repository.loadExamHome() }
        assertNull(home.activeExam)
        // The result without an alias is left out.
        assertEquals(listOf(ExamResultDto("Matematika", "88")), home.results)
        assertEquals(listOf("ujians/peserta", "jadwals/peserta", "ujian/hasils"), requestedPaths())
    }

    @Test
    fun filledExamNumbersQuestionsByPositionTakesServerAnswersAndRejectsEmptyData() {
        signIn()
        // loadExam reads the state and the authenticated participant before the questions, so all
        // three paths are scripted.
        reply("ujians/state", 200 to """{"data":{"status_ujian":3,"jadwal_id":"J1"}}""")
        reply("peserta-authenticated", 200 to """{"success":true,"data":{"id":7}}""")
        reply(
            "ujians/filled",
            200 to """{"success":true,"detail":{"jadwal_id":"J1","sisa_waktu":61},"data":[
                {"id":"a1","answered":1,"jawab":"o2","soal":{"tipe_soal":1,"pertanyaan":"P1",
                    "jawabans":[{"id":"o1","text_jawaban":"x"},{"id":"o2","text":"y"}]}},
                "not a question",
                {"id":"a3","answered":0,"soal":{"tipe_soal":"6","pertanyaan":"P3"}},
                {"id":"a4","soal":{"tipe_soal":2,"pertanyaan":"  "}},
                {"soal":{"pertanyaan":"P5"}}
            ]}""",
        )
        val exam = runBlocking { repository.loadExam() }
        // A skipped element leaves a gap in the numbering; a blank prompt drops the question.
        assertEquals(listOf("a1", "a3", "question-5"), exam.questions.map { it.id })
        // Numbers follow array position: the string at 2 and the blank-prompt a4 at 4 are dropped,
        // leaving 1, 3 and 5. The last element has no id and gets question-5.
        assertEquals(listOf(1, 3, 5), exam.questions.map { it.number })
        // tipe_soal 1 gives multiple choice, the string "6" is read like a number, and with no
        // tipe_soal the question is an essay.
        assertEquals(
            listOf(QuestionType.MULTIPLE_CHOICE, QuestionType.SHORT_ANSWER, QuestionType.ESSAY),
            exam.questions.map { it.type },
        )
        // Options are labelled A and B in array order and keep their server ids.
        assertEquals(listOf("A" to "o1", "B" to "o2"), exam.questions[0].options.map { it.label to it.id })
        // Only a1, marked answered 1, seeds an answer, with its jawab copied to optionId and index
        // 0; a3, with answered 0, seeds none.
        assertEquals(mapOf("a1" to json("""{"index":0,"jawab":"o2","optionId":"o2"}""")), exam.initialAnswers)
        // sisa_waktu of 61 seconds rounds up to 2 minutes.
        assertEquals("J1" to 2, exam.id to exam.durationMinutes)
        // The seeded answers are stored under the session id S1 that signIn saved.
        assertEquals(listOf("a1"), runBlocking { repository.observeAnswers("S1").first() }.keys.toList())

        reply("ujians/filled", 200 to """{"success":true,"data":[]}""")
        // An empty data array fails the load.
        assertTrue(failure { repository.loadExam() }.message!!.endsWith("Data soal ujian kosong"))
    }

    @Test
    fun loadExamToleratesAnOffsetErrorOnTheStateAndRetriesTheQuestionsOnce() {
        signIn()
        val offsetPage = "<html><b>Notice</b>: Undefined offset: 3 in /var/www/Ujian.php</html>"
        val questions = """{"data":[{"id":"a1","soal":{"tipe_soal":2,"pertanyaan":"P1"}}]}"""
        // A 500 page from the state endpoint is tolerated, and loadExam still goes on to the
        // questions.
        reply("ujians/state", 500 to "<html>Undefined offset: 1</html>")
        reply("peserta-authenticated", 200 to """{"success":true,"data":{}}""")
        reply("ujians/filled", 500 to offsetPage, 200 to questions)
        assertEquals(listOf("a1"), runBlocking { repository.loadExam() }.questions.map { it.id })
        // The first ujians/filled 500 triggers one retry, which asks peserta-authenticated again
        // before refetching; the state is asked once.
        assertEquals(
            listOf("ujians/state", "peserta-authenticated", "ujians/filled", "peserta-authenticated", "ujians/filled"),
            requestedPaths(),
        )

        reply("ujians/filled", 500 to offsetPage)
        // With only the 500 left, the single retry fails too, and from that HTML page the message
        // keeps only "Undefined offset: 3".
        assertEquals("Gagal memuat soal ujian (HTTP 500): Undefined offset: 3", failure { repository.loadExam() }.message)
        // One request plus one retry, with no third attempt.
        assertEquals(2, requestedPaths().count { it == "ujians/filled" })
    }

    @Test
    fun http401EndsTheSessionWhileOtherEndpointErrorsKeepIt() {
        signIn()
        reply("ujians/state", 500 to """{"message":"Server sibuk"}""")
        val busy = failure { repository.loadUjianState() }
        // The message reads as context, then the HTTP code in brackets, then the server's message.
        assertEquals("Gagal mengecek ujian aktif (HTTP 500): Server sibuk", busy.message)
        // A 500 does not end the session.
        assertFalse(runBlocking { repository.clearSessionIfAccessExpired(busy) })
        assertEquals("1|secret", storedSession()?.token)

        reply("ujians/state", 401 to """{"message":"Token kedaluwarsa"}""")
        val expired = failure { repository.loadUjianState() }
        assertEquals("Gagal mengecek ujian aktif (HTTP 401): Token kedaluwarsa", expired.message)
        // A 401 clears the stored session and reports true.
        assertTrue(runBlocking { repository.clearSessionIfAccessExpired(expired) })
        assertNull(storedSession())

        signIn()
        val http401 = HttpException(Response.error<Unit>(401, "".toResponseBody()))
        // A plain retrofit HttpException with code 401 counts the same as the repository's own
        // error.
        assertTrue(runBlocking { repository.clearSessionIfAccessExpired(http401) })
        assertNull(storedSession())
    }

    @Test
    fun savedAnswersArePostedInTheServersAnswerShape() {
        signIn()
        reply("ujian", 200 to """{"success":true}""")
        fun posted(answer: String): JsonElement {
            // The request taken below is saveAnswer's own post, because the sync worker does
            // nothing; it must carry the session's bearer token.
            runBlocking { repository.saveAnswer("q1", json(answer)) }
            val request = server.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("/api/mobile/ujian" to "Bearer 1|secret", request.path to request.getHeader("Authorization"))
            return json(request.body.readUtf8())
        }
        // optionId is sent as jawab, and a missing index becomes 0.
        assertEquals(json("""{"jawaban_id":"q1","index":0,"jawab":"o2"}"""), posted("""{"optionId":"o2"}"""))
        // A raw "jawab" replaces optionId, and the answer's own index is kept.
        assertEquals(json("""{"jawaban_id":"q1","index":3,"jawab":"o9"}"""), posted("""{"optionId":"o1","jawab":"o9","index":3}"""))
        // Every essay spelling goes out as "essy"; "esay" wins.
        assertEquals(
            json("""{"jawaban_id":"q1","index":0,"essy":"s"}"""),
            posted("""{"text":"t","notes":"n","essy":"e","esay":"s"}"""),
        )
        // A menjodohkan pair list passes through unchanged, along with the given index.
        assertEquals(
            json("""{"jawaban_id":"q1","index":2,"menjodohkan":[["l1","r1"]]}"""),
            posted("""{"index":2,"menjodohkan":[["l1","r1"]]}"""),
        )
        // A plain string answer sends only the answer id and index 0.
        assertEquals(json("""{"jawaban_id":"q1","index":0}"""), posted(JsonPrimitive("plain").toString()))
    }
}
