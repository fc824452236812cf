/*
 * Reports the device's network state from ConnectivityManager and the java.net interface list, and
 * relays connectivity changes to the rest of the app. Each query method looks up the system
 * service and the active network again on every call, so nothing is cached, and getNetworkInfo
 * combines four of these queries into one snapshot. startMonitor registers a single shared
 * callback object and stopMonitor removes it, so the two calls are meant to be paired; while it is
 * registered, system network events become EventBus notifications and JSTask event runs.
 */
package com.tortezo.ydy.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.tortezo.ydy.YDYApplication
import com.tortezo.ydy.app
import com.tortezo.ydy.task.JSTask
import java.net.NetworkInterface
import java.util.Collections

object NetworkUtils {
    /**
     * getNetworkInfo fills this snapshot; isWifiAvailable holds the result of isWifiConnected, and
     * the two lists come from every interface, not just the active network.
     */
    data class NetworkInfo(
        val isNetworkConnected: Boolean,
        val isWifiAvailable: Boolean,
        val networkInterfaces: List<String>,
        val addresses: List<String>
    )

    /**
     * startMonitor and stopMonitor share this one instance, so unregistering removes exactly the
     * callback that was registered. On availability the EventBus is notified before JSTask runs;
     * on loss the order is reversed.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            EventBus.postNotify(EventType.NETWORK_ON)
            JSTask.runOnEvent(JSTask.Event.NETWORK_ON, null)
        }

        override fun onLost(network: Network) {
            JSTask.runOnEvent(JSTask.Event.NETWORK_OFF, null)
            EventBus.postNotify(EventType.NETWORK_OFF)
        }
    }

    fun isNetworkConnected(): Boolean {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        return isNetworkConnected(network)
    }

    /**
     * The network counts as connected when it reports any of these six transports. VPN is not
     * among them, so a network whose capabilities list only VPN returns false here while
     * networkType reports it as "VPN".
     */
    private fun isNetworkConnected(network: Network): Boolean {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val cpb = cm.getNetworkCapabilities(network) ?: return false
        return when {
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> true
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> true
            else -> false
        }
    }

    fun isWifiConnected(): Boolean {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val cpb = cm.getNetworkCapabilities(network) ?: return false
        return cpb.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    fun getNetworkInterfaces(): List<String> {
        return Collections.list(NetworkInterface.getNetworkInterfaces()).map { it.name }
    }

    fun getNetworkAddresses(): List<String> {
        return Collections.list(NetworkInterface.getNetworkInterfaces()).flatMap {
            Collections.list(it.inetAddresses).map { it.toString() }
        }
    }

    /**
     * The first matching transport wins, so a network that carries both Wi-Fi and VPN is reported
     * as "WIFI"; every failed lookup returns "NONE".
     */
    fun networkType(): String {
        val cm = YDYApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "NONE"
        val network = cm.activeNetwork ?: return "NONE"
        val cpb = cm.getNetworkCapabilities(network) ?: return "NONE"
        return when {
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "BLUETOOTH"
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> "LOWPAN"
            cpb.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) -> "WIFI_AWARE"
            else -> "NONE"
        }
    }

    fun getNetworkInfo(): NetworkInfo {
        return NetworkInfo(isNetworkConnected(), isWifiConnected(), getNetworkInterfaces(), getNetworkAddresses())
    }

    fun startMonitor() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Listens only for networks with Wi-Fi or cellular transport; giving two transport types
        // matches a network that has either one.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        cm.registerNetworkCallback(request, networkCallback)
    }

    fun stopMonitor() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(networkCallback)
    }
}
