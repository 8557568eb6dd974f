/*
 * Holds one OkHttp WebSocket at a time to the backend's realtime endpoint and publishes its
 * connection phase through a StateFlow. connect opens the socket, and the listener then moves the
 * state to CONNECTED or back to DISCONNECTED. disconnect closes the socket and resets the state at
 * once. sendAnswer wraps an encoded answer in a typed envelope and writes it to the current
 * socket.
 */
package id.torledex.exam.data.remote

import id.torledex.exam.data.model.AnswerPayload
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RealtimeClient {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * OkHttp pings every 20 seconds, and a missed pong fails the socket, so onFailure sets the
     * state to DISCONNECTED.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private val _state = MutableStateFlow(RealtimeState.DISCONNECTED)
    val state: StateFlow<RealtimeState> = _state
    private var webSocket: WebSocket? = null

    @Synchronized
    fun connect(baseUrl: String, token: String, sessionId: String) {
        // Repeat calls while a socket is opening or open return here, so a second socket is never
        // started beside it.
        if (_state.value == RealtimeState.CONNECTED || _state.value == RealtimeState.CONNECTING) return
        _state.value = RealtimeState.CONNECTING
        val wsUrl = baseUrl.replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
            .trimEnd('/') + "/api/mobile/realtime?sessionId=$sessionId"
        val request = Request.Builder()
            .url(wsUrl)
            .addHeader("Authorization", "Bearer ${token.trim()}")
            .build()
        // These callbacks run on OkHttp's threads. Closing or failing returns the state to
        // DISCONNECTED, so connect can be called again. A socket that disconnect or a later
        // connect replaced no longer changes the state.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = update(webSocket, RealtimeState.CONNECTED)
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = update(webSocket, RealtimeState.DISCONNECTED)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = update(webSocket, RealtimeState.DISCONNECTED)
        })
    }

    @Synchronized
    private fun update(socket: WebSocket, state: RealtimeState) {
        if (socket === webSocket) _state.value = state
    }

    @Synchronized
    fun disconnect() {
        // Clearing webSocket right after close makes update ignore this socket's later onClosed
        // callback.
        webSocket?.close(1000, "Exam app closed")
        webSocket = null
        _state.value = RealtimeState.DISCONNECTED
    }

    fun sendAnswer(answer: AnswerPayload): Boolean {
        val payload = json.encodeToString(AnswerPayload.serializer(), answer)
        return send("answer.updated", payload)
    }

    private fun send(type: String, payload: String): Boolean {
        // With no socket this returns false. A true result means only that OkHttp queued the
        // message, not that it arrived.
        val socket = webSocket ?: return false
        val envelope = buildJsonObject {
            put("type", type)
            // Re-parsing nests the payload as JSON rather than a quoted string:
            // {"type":"answer.updated","payload":{...}}.
            put("payload", json.parseToJsonElement(payload))
        }
        return socket.send(envelope.toString())
    }
}
