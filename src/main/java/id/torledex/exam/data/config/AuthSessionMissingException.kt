/*
 * An IllegalStateException carrying a fixed user-facing message for a missing login session.
 */
package id.torledex.exam.data.config

class AuthSessionMissingException : IllegalStateException("Sesi login tidak ditemukan. Silakan login kembali.")
