/*
 * Connection phases of RealtimeClient; while CONNECTING, connect calls are ignored.
 */
package id.torledex.exam.data.remote

enum class RealtimeState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
