/*
 * Translates ConnectivityManager events into Boolean values for a producer scope.
 */
package id.torledex.exam.data.repository

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.ProducerScope

// Pushes the current internet availability into the callbackFlow on every network change.
internal class InternetAvailabilityCallback(
    private val producerScope: ProducerScope<Boolean>,
    private val repository: ExamRepository
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        producerScope.trySend(repository.isInternetAvailable())
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        // This checks the capabilities delivered with the event directly and does not ask the
        // repository.
        producerScope.trySend(networkCapabilities.isValidatedInternet())
    }

    /**
     * On loss, this asks the repository rather than sending false outright.
     */
    override fun onLost(network: Network) {
        producerScope.trySend(repository.isInternetAvailable())
    }

    /**
     * trySend never suspends, and a value is dropped if the channel is full or closed.
     */
    override fun onUnavailable() {
        producerScope.trySend(false)
    }
}
