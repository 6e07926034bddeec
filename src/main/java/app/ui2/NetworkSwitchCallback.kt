package app.ui2

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.cysarel.DaniVoiceService

class NetworkSwitchCallback(private val service: DaniVoiceService) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        val handle = network.networkHandle
        val prev = service.lastDefaultNetHandle
        service.lastDefaultNetHandle = handle
        // -1 means no network seen yet, so the first available network is not reported as a
        // change.
        if (prev != -1L && prev != handle) {
            AssistantSession.onNetworkChanged(service.applicationContext)
        }
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        val handle = network.networkHandle
        // Transport bits are wifi 1, cellular 2, ethernet 4 and VPN 8, e.g. wifi under a VPN gives
        // 9.
        var mask = 0
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) mask = mask or 0x1
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) mask = mask or 0x2
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) mask = mask or 0x4
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) mask = mask or 0x8

        val prevMask = service.lastDefaultTransportMask
        val prevHandle = service.lastDefaultNetHandle
        service.lastDefaultNetHandle = handle
        service.lastDefaultTransportMask = mask

        // Reports when the mask changes or the handle moves away from a known one. Nothing is
        // reported before a first mask is stored.
        if (prevMask != -1 && (prevMask != mask || (prevHandle != -1L && prevHandle != handle))) {
            AssistantSession.onNetworkChanged(service.applicationContext)
        }
    }

    override fun onLost(network: Network) {
        // Only losing the tracked network resets state. It is set to 0, not -1, so the next
        // network counts as a change.
        if (service.lastDefaultNetHandle == network.networkHandle) {
            service.lastDefaultNetHandle = 0L
            service.lastDefaultTransportMask = 0
            AssistantSession.onNetworkChanged(service.applicationContext)
        }
    }
}
