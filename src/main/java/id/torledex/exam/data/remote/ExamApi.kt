/*
 * Declares the Retrofit endpoints of the mobile exam backend, covering login, schedules and
 * participant data, exam state and start, answer saving, activity reporting, finishing, results,
 * health and logout. Each call is a suspend function returning the raw Response, so callers check
 * the status and parse the body themselves. A non-2xx status arrives as a Response, while network
 * errors are thrown. Paths have no leading slash, so they resolve under the base URL's path.
 */
package id.torledex.exam.data.remote

import id.torledex.exam.data.model.LoginRequest
import id.torledex.exam.data.model.ManualLoginRequest
import id.torledex.exam.data.model.StartUjianRequest
import id.torledex.exam.data.model.UjianActivityRequest
import kotlinx.serialization.json.JsonObject
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Except the two logins and health, each endpoint sends the Authorization value verbatim, so the
 * caller must include any scheme prefix such as Bearer.
 */
interface ExamApi {
    @POST("api/mobile/login-qr")
    suspend fun loginWithQr(@Body request: LoginRequest): Response<ResponseBody>

    @POST("api/mobile/logedin")
    suspend fun loginManual(@Body request: ManualLoginRequest): Response<ResponseBody>

    @GET("api/mobile/ujians/state")
    suspend fun getUjianState(@Header("Authorization") bearerToken: String): Response<ResponseBody>

    @GET("api/mobile/ujians/peserta")
    suspend fun getPesertaUjian(@Header("Authorization") bearerToken: String): Response<ResponseBody>

    @GET("api/mobile/ujians/filled")
    suspend fun getFilledUjian(@Header("Authorization") bearerToken: String): Response<ResponseBody>

    @POST("api/mobile/ujian/hasils")
    suspend fun getUjianResults(@Header("Authorization") bearerToken: String): Response<ResponseBody>

    @GET("api/mobile/ujian/selesai")
    suspend fun finishUjian(@Header("Authorization") bearerToken: String): Response<ResponseBody>

    @GET("api/mobile/peserta-authenticated")
    suspend fun getPesertaAuthenticated(@Header("Authorization") bearerToken: String): Response<ResponseBody>

    @GET("api/mobile/jadwals/peserta")
    suspend fun getJadwalsPeserta(@Header("Authorization") bearerToken: String): Response<ResponseBody>

    @POST("api/mobile/ujians/start/time")
    suspend fun startUjianTime(@Header("Authorization") bearerToken: String): Response<ResponseBody>

    @POST("api/mobile/ujians/start")
    suspend fun startUjian(
        @Header("Authorization") bearerToken: String,
        @Body request: StartUjianRequest
    ): Response<ResponseBody>

    /**
     * The body is an untyped JsonObject, so the caller alone decides its shape.
     */
    @POST("api/mobile/ujian")
    suspend fun saveUjianAnswer(
        @Header("Authorization") bearerToken: String,
        @Body request: JsonObject
    ): Response<ResponseBody>

    @POST("api/mobile/ujians/activity")
    suspend fun sendUjianActivity(
        @Header("Authorization") bearerToken: String,
        @Body request: UjianActivityRequest
    ): Response<ResponseBody>

    /**
     * Retrofit URL-encodes sessionId before placing it in the path.
     */
    @GET("api/mobile/exam-sessions/{sessionId}")
    suspend fun getExam(
        @Header("Authorization") bearerToken: String,
        @Path("sessionId") sessionId: String
    ): Response<ResponseBody>

    @GET("api/mobile/health")
    suspend fun health(): Response<ResponseBody>

    /**
     * Response<Unit> discards the body, so only the status can be read.
     */
    @POST("api/mobile/logout")
    suspend fun logout(@Header("Authorization") bearerToken: String): Response<Unit>
}
