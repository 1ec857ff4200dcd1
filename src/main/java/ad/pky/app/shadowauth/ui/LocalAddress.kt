package ad.pky.app.shadowauth.ui

import java.net.Inet4Address
import java.net.NetworkInterface

/** This device's own non-loopback IPv4 address from its network interfaces, or null when it has none. */
fun localIpv4Address(): String? =
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        ?.hostAddress
