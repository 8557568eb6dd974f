/*
 * Keeps the server base URL in a Preferences DataStore and exposes it as a flow of ServerConfig.
 * save stores its argument unchanged; the normalized form comes only from normalizeBaseUrl.
 */
package id.torledex.exam.data.config

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The delegate gives one DataStore per process for this file name.
 */
private val Context.serverConfigDataStore by preferencesDataStore(name = "server_config")

class ServerConfigStore(private val context: Context) {
    private val baseUrlKey = stringPreferencesKey("base_url")

    // Emits null until a server has been saved.
    val config: Flow<ServerConfig?> = context.serverConfigDataStore.data.map { preferences ->
        preferences[baseUrlKey]?.takeIf { it.isNotBlank() }?.let(::ServerConfig)
    }

    /**
     * Adds https:// when no scheme is typed and a trailing slash, as Retrofit needs one.
     */
    fun normalizeBaseUrl(baseUrl: String): String {
        val trimmed = baseUrl.trim()
        require(trimmed.isNotBlank()) { "Base URL wajib diisi" }
        // Any text containing "://" keeps its own scheme. Text that still fails to parse makes
        // requireNotNull throw IllegalArgumentException.
        val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val url = requireNotNull(withScheme.toHttpUrlOrNull()) { "Base URL tidak valid" }
        // trimEnd drops every trailing slash before one is added, so a URL ending in several
        // slashes ends in exactly one.
        return url.toString().trimEnd('/') + "/"
    }

    suspend fun save(baseUrl: String) {
        context.serverConfigDataStore.edit { it[baseUrlKey] = baseUrl }
    }

    // Removes every key in this store, not only base_url.
    suspend fun clear() {
        context.serverConfigDataStore.edit { it.clear() }
    }
}
