package id.torledex.exam.data.config

/**
 * baseUrl is stored normalized: with a scheme and a trailing slash.
 */
data class ServerConfig(
    val baseUrl: String,
)
