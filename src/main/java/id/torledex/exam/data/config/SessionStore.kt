/*
 * Persists the signed-in exam session in a Preferences DataStore and exposes it as a Flow. save
 * writes the token, session id and participant fields in one edit. The session flow re-reads them
 * on every change and rebuilds an AuthSession, and clear empties the store so the flow emits null.
 */
package id.torledex.exam.data.config

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.ParticipantDto
import id.torledex.exam.data.model.isValidMobileAuthToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives every SessionStore the same "exam_session" store.
 */
private val Context.sessionDataStore by preferencesDataStore(name = "exam_session")

class SessionStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val sessionIdKey = stringPreferencesKey("session_id")
    private val participantIdKey = stringPreferencesKey("participant_id")
    private val participantNameKey = stringPreferencesKey("participant_name")
    private val participantNumberKey = stringPreferencesKey("participant_number")

    // Emits null when no usable session is stored (missing or invalid token, or missing session id).
    val session: Flow<AuthSession?> = context.sessionDataStore.data.map { preferences ->
        val token = preferences[tokenKey]
        val sessionId = preferences[sessionIdKey]
        // The blank checks run first, so isValidMobileAuthToken only sees a non-blank token.
        if (token.isNullOrBlank() || sessionId.isNullOrBlank() || !token.isValidMobileAuthToken()) {
            null
        } else {
            // Missing participant fields become empty strings rather than nulling the session.
            AuthSession(
                token = token.trim(),
                examSessionId = sessionId,
                participant = ParticipantDto(
                    id = preferences[participantIdKey].orEmpty(),
                    name = preferences[participantNameKey].orEmpty(),
                    number = preferences[participantNumberKey].orEmpty()
                )
            )
        }
    }

    suspend fun save(session: AuthSession) {
        context.sessionDataStore.edit { preferences ->
            preferences[tokenKey] = session.token.trim()
            preferences[sessionIdKey] = session.examSessionId
            preferences[participantIdKey] = session.participant.id
            preferences[participantNameKey] = session.participant.name
            preferences[participantNumberKey] = session.participant.number
        }
    }

    suspend fun clear() {
        // Removes every key in this store, not just the five above.
        context.sessionDataStore.edit { it.clear() }
    }
}
