/*
 * Caches one Retrofit ExamApi per exact base URL string. All of them share a single OkHttpClient
 * and a JSON setup that ignores unknown fields.
 */
package id.torledex.exam.data.remote

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds one ExamApi per base URL and keeps it for later calls.
 */
class ApiProvider {
    private val client = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }
    private val apis = mutableMapOf<String, ExamApi>()

    /**
     * Synchronized, so concurrent callers never build two instances for one URL.
     */
    @Synchronized
    fun api(baseUrl: String): ExamApi = apis.getOrPut(baseUrl) {
        // A base URL with a path must end in "/", or Retrofit's baseUrl throws.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ExamApi::class.java)
    }
}
