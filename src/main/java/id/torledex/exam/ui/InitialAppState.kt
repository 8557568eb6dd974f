/*
 * Bundles a nullable server configuration with a nullable authentication session.
 */
package id.torledex.exam.ui

import id.torledex.exam.data.config.ServerConfig
import id.torledex.exam.data.model.AuthSession

/**
 * Either field can be null independently of the other.
 */
internal data class InitialAppState(
    val serverConfig: ServerConfig?,
    val session: AuthSession?
)
