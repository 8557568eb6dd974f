package id.torledex.exam.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.provider.Settings
import id.torledex.exam.data.config.ServerConfig
import id.torledex.exam.data.config.ServerConfigStore
import id.torledex.exam.data.config.SessionStore
import id.torledex.exam.data.local.AppDatabase
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.ExamSecurityNotice
import id.torledex.exam.data.model.SecurityEventType
import id.torledex.exam.data.model.UjianActivityBlockState
import id.torledex.exam.data.remote.ApiProvider
import id.torledex.exam.data.remote.RealtimeClient
import id.torledex.exam.data.remote.RealtimeState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.callbackFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.serialization.json.Json

class ExamRepository(
    private val appContext: Context,
    private val serverConfigStore: ServerConfigStore,
    private val sessionStore: SessionStore,
    private val database: AppDatabase,
    private val apiProvider: ApiProvider,
    val realtimeClient: RealtimeClient,
) {
    /**
     * Unknown response fields are ignored, and default values are still written when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    val serverConfig: Flow<ServerConfig?> = serverConfigStore.config
    val session: Flow<AuthSession?> = sessionStore.session
    val realtimeState: StateFlow<RealtimeState> = realtimeClient.state
    private val _ujianActivityBlock = MutableStateFlow<UjianActivityBlockState?>(null)
    val ujianActivityBlock: StateFlow<UjianActivityBlockState?> = _ujianActivityBlock.asStateFlow()
    private val _examSecurityNotices = MutableStateFlow<List<ExamSecurityNotice>>(emptyList())
    val examSecurityNotices: StateFlow<List<ExamSecurityNotice>> = _examSecurityNotices.asStateFlow()
    private val activityThrottleLock = Any()
    private val activityLastSentAt = mutableMapOf<String, Long>()
    private val securityNoticeThrottleLock = Any()
    private val securityNoticeLastShownAt = mutableMapOf<SecurityEventType, Long>()
    private var securityNoticeExamKey: String? = null
    private var securityNoticeJadwalId: String? = null
    private var pendingActiveExamJadwalId: String? = null
    private var pendingActiveExamOutUjianCounter: Int? = null

    // Emits whether a validated internet connection is available, updated on default-network changes.
    val internetAvailability: Flow<Boolean> = callbackFlow {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Without a connectivity service the flow emits false once and closes. callbackFlow still
        // needs awaitClose before returning, or it fails at completion.
        if (connectivityManager == null) {
            trySend(false)
            close()
            awaitClose { }
            return@callbackFlow
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each callback re-reads the active network instead of using the callback's
                // argument, so the value always reflects the current default network.
                trySend(isInternetAvailable())
            }

            override fun onLost(network: Network) {
                trySend(isInternetAvailable())
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                trySend(isInternetAvailable())
            }
        }
        // Sends the current state before registering, so collectors get a value even if no
        // callback ever fires.
        trySend(isInternetAvailable())
        // Registration can throw. In that case the flow closes after the single initial value.
        val registered = runCatching { connectivityManager.registerDefaultNetworkCallback(callback) }.isSuccess
        if (!registered) {
            close()
        }
        awaitClose {
            // Unregisters only a callback that was registered, since unregistering an unknown
            // callback throws.
            if (registered) {
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
        }
    }.distinctUntilChanged()

    val deviceId: String by lazy {
        // ANDROID_ID can be null. Every such device then shares the same fallback id.
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown-device"
    }

    fun clearUjianActivityBlock() {
        _ujianActivityBlock.value = null
    }

    fun clearExamSecurityNotices() {
        _examSecurityNotices.value = emptyList()
        securityNoticeExamKey = null
        securityNoticeJadwalId = null
        pendingActiveExamJadwalId = null
        pendingActiveExamOutUjianCounter = null
        synchronized(securityNoticeThrottleLock) {
            securityNoticeLastShownAt.clear()
        }
    }

    fun isInternetAvailable(): Boolean {
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        // There is no active network when the device is offline.
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.isValidatedInternet()
    }

    suspend fun testAndSaveServer(baseUrl: String) {
        val normalizedUrl = serverConfigStore.normalizeBaseUrl(baseUrl)
        val api = apiProvider.api(normalizedUrl)
        val response = api.health()
        // If the health request or parsing throws, the URL below is not saved.
        parseHealthResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
        serverConfigStore.save(normalizedUrl)
    }

    suspend fun changeServer() {
        // Runs first, while the session and server config are still stored.
        logoutCurrentSession()
        realtimeClient.disconnect()
        clearUjianActivityBlock()
        sessionStore.clear()
        serverConfigStore.clear()
    }

    companion object {
        private const val TAG = "TorledexExamActivity"
        private const val ACTIVITY_SYNC_BATCH_LIMIT = 20
        private const val SECURITY_NOTICE_LIMIT = 8
    }
}
