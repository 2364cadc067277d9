/*
 * Keeps a map of available networks and picks one preferred network by transport rank. Update and
 * remove report whether that pick changed, so callers can rebind the tunnel only when needed.
 */
package dev.wyvern.vpn

// Tracks the set of underlying (non-VPN) networks the device currently has,
// to pick one outbound network for the tunnel to bind to.
class UnderlyingNetworks {
  // handle -> transport description, for every available underlying network.
  private val networks = LinkedHashMap<Long, String>()

  // The preferred network's handle (wifi > ethernet > cellular > other), or
  // null when no underlying network is available.
  val handle: Long?
    get() = selected()?.first

  /**
   * The transport of the selected network, or "none" when nothing is tracked.
   */
  val description: String
    get() = selected()?.second ?: "none"

  // Drops every tracked network.
  fun clear() {
    networks.clear()
  }

  // Forgets one network. Returns true when that changed which network is
  // currently selected.
  fun remove(handle: Long): Boolean {
    val before = selected()?.first
    networks.remove(handle)
    return before != selected()?.first
  }

  // Records a newly-available (or updated) network. When bestOnly, replaces
  // whatever was tracked rather than ranking this network against the rest.
  // Returns true when that changed which network is currently selected.
  fun update(handle: Long, description: String, bestOnly: Boolean = false): Boolean {
    val before = selected()?.first
    // Clearing before the insert leaves only this network tracked, so it is selected whatever its
    // transport.
    if (bestOnly) networks.clear()
    networks[handle] = description
    return before != selected()?.first
  }

  // The first tracked network of the best-ranked transport.
  private fun selected(): Pair<Long, String>? = networks.entries
    .minByOrNull { (_, transport) ->
      when {
        // minByOrNull keeps the first entry with the lowest rank, and LinkedHashMap iterates in
        // insertion order. So on a tie the earliest-added network wins: cellular 5 added before
        // cellular 9 selects 5.
        transport == "wifi" -> 0
        transport == "ethernet" -> 1
        transport.startsWith("cellular") -> 2
        else -> 3
      }
    }
    ?.let { it.key to it.value }
}
