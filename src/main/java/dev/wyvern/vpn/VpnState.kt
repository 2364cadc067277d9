/*
 * A process-wide volatile snapshot of the tunnel session, which engine events update through apply
 * and readers poll. reset opens each session, and the reconnect countdown is derived from a stored
 * deadline.
 */
package dev.wyvern.vpn

import android.os.SystemClock

import org.json.JSONObject

object VpnState {
  /**
   * reset leaves running untouched.
   */
  @Volatile var running = false
  @Volatile var status = "disconnected"   // connected | connecting | disconnected | error
  @Volatile var error: String? = null
  // Deadline of the next connection attempt, on the elapsedRealtime clock.
  @Volatile private var retryAtMs = 0L
  // The serving network's transport.
  @Volatile var network = ""

  @Volatile var bytesUp = 0L
  @Volatile var bytesDown = 0L
  @Volatile var streams = 0L
  @Volatile var dnsQueries = 0L
  @Volatile var dropped = 0L

  // Milliseconds until the next connection attempt, recomputed on read.
  val reconnectInMs: Long
    get() = (retryAtMs - SystemClock.elapsedRealtime()).coerceAtLeast(0)

  // Clears the previous session's state; every session opens in connecting.
  fun reset() {
    status = "connecting"
    error = null
    retryAtMs = 0L
    bytesUp = 0L
    bytesDown = 0L
    streams = 0L
    dnsQueries = 0L
    dropped = 0L
  }

  // Applies one engine event (status, retry or counters) to the state.
  fun apply(ev: JSONObject) {
    when (ev.optString("type")) {
      "status" -> {
        val newStatus = ev.optString("status", status)
        // A status event without in_ms sets the deadline to now, so reconnectInMs reads 0. With
        // in_ms 5000 it counts down from 5000 and never goes below 0.
        retryAtMs = SystemClock.elapsedRealtime() + ev.optLong("in_ms", 0)
        status = newStatus
        // error holds the event's message only while status is error. Any other status clears it.
        error = if (status == "error") ev.optString("error") else null
      }
      "retry" -> retryAtMs = SystemClock.elapsedRealtime() + ev.getLong("in_ms")
      "counters" -> {
        // Each counters event overwrites the previous values rather than adding to them, and a
        // missing field reads as 0.
        bytesUp = ev.optLong("bytes_up")
        bytesDown = ev.optLong("bytes_down")
        streams = ev.optLong("streams")
        dnsQueries = ev.optLong("dns_queries")
        dropped = ev.optLong("dropped")
      }
    }
  }
}
