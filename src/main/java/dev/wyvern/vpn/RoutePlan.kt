/*
 * Turns a JSON object of address/length strings into routed and excluded prefixes and installs
 * them on a VpnService builder. parse reads the "routes" and "exclude" arrays and passes each
 * entry through prefix. If any entry is malformed or the JSON fails to parse, the whole plan is
 * rejected as null. Missing arrays become empty lists. ALL is a ready-made full-tunnel plan.
 */
package dev.wyvern.vpn

import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

/// The routes and exclusions for the tunnel, parsed from JSON.
class RoutePlan(
    val routes: List<Prefix>,
    val exclude: List<Prefix>,
    val packetPath: Boolean,
) {
    data class Prefix(val address: String, val length: Int)

    fun applyTo(builder: VpnService.Builder) {
        for (prefix in routes) {
            builder.addRoute(prefix.address, prefix.length)
        }
        // Subtractions need API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (prefix in exclude) {
                builder.excludeRoute(
                    IpPrefix(InetAddress.getByName(prefix.address), prefix.length)
                )
            }
        }
    }

    companion object {
        /// The everywhere-route, over IPv4 and IPv6.
        val ALL = RoutePlan(
            listOf(Prefix("0.0.0.0", 0), Prefix("::", 0)), emptyList(), packetPath = false
        )

        /// Parses `address/length`, or returns null if it is malformed.
        fun prefix(text: String): Prefix? {
            val slash = text.lastIndexOf('/')
            // A missing slash or one at index 0 leaves no address part.
            if (slash <= 0) return null
            val length = text.substring(slash + 1).toIntOrNull() ?: return null
            val address = text.substring(0, slash)
            val ipv6 = address.contains(':')
            val limit = if (ipv6) 128 else 32
            if (length !in 0..limit) return null
            return Prefix(address, length)
        }

        private fun prefixes(array: JSONArray?): List<Prefix>? {
            // An absent array means no prefixes rather than a failure.
            if (array == null) return emptyList()
            val out = ArrayList<Prefix>(array.length())
            for (i in 0 until array.length()) {
                // One bad entry returns null for the whole list, not a partial result.
                out.add(prefix(array.getString(i)) ?: return null)
            }
            return out
        }

        fun parse(json: String): RoutePlan? = try {
            val value = JSONObject(json)
            val routes = prefixes(value.optJSONArray("routes"))
            val exclude = prefixes(value.optJSONArray("exclude"))
            if (routes == null || exclude == null) {
                null
            } else {
                // optBoolean yields false when "packetPath" is absent.
                RoutePlan(routes, exclude, value.optBoolean("packetPath"))
            }
        } catch (_: Exception) {
            null
        }
    }
}
