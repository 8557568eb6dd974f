/*
 * A network counts as usable only when it offers internet and the system has validated it.
 */
package id.torledex.exam.data.repository

import android.net.NetworkCapabilities

internal fun NetworkCapabilities.isValidatedInternet(): Boolean =
    hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
