/*
 * Unit checks of three pieces that run without a tunnel: RoutePlan parsing, the choice of best
 * network in UnderlyingNetworks, and how VpnState.apply folds engine events into the shared state.
 * VpnState is a singleton, so its test resets it first and puts the status back at the end.
 */
package dev.wyvern.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun routePlanParsesWholePlansOnly() {
        // exclude is missing here and comes back as an empty list; packetPath is read as true.
        val plan = RoutePlan.parse("""{"routes":["10.0.0.0/8","fd00::/128"],"packetPath":true}""")!!
        assertEquals(listOf(RoutePlan.Prefix("10.0.0.0", 8), RoutePlan.Prefix("fd00::", 128)), plan.routes)
        assertEquals(listOf(emptyList<RoutePlan.Prefix>(), true), listOf(plan.exclude, plan.packetPath))
        // One bad prefix (/33 is longer than an IPv4 address allows) makes the whole plan null,
        // not just that route.
        assertNull(RoutePlan.parse("""{"routes":["10.0.0.0/8","10.0.0.0/33"]}"""))
        assertNull(RoutePlan.parse("""{"exclude":["/8"]}"""))
        assertNull(RoutePlan.parse("not json"))
        // An IPv6 length of 129 is past the 128 limit, so no prefix is returned.
        assertNull(RoutePlan.prefix("fd00::/129"))
    }

    @Test
    fun underlyingNetworksPreferWifiThenEthernetThenCellularAndReportChanges() {
        val networks = UnderlyingNetworks()
        assertEquals("none", networks.description)
        // update returns true only when the best network changes. Traced: 9 is best while alone,
        // cellular 5 beats "other", a second cellular (6) doesn't displace 5, then ethernet 3 and
        // wifi 1 each take over.
        assertTrue(networks.update(9, "other"))
        assertTrue(networks.update(5, "cellular, A"))
        assertFalse(networks.update(6, "cellular, B"))
        assertTrue(networks.update(3, "ethernet"))
        assertTrue(networks.update(1, "wifi"))
        // Removing ethernet, which is no longer the best, reports no change; removing wifi drops
        // the best back to cellular 5.
        assertFalse(networks.remove(3))
        assertTrue(networks.remove(1))
        assertEquals(5L to "cellular, A", networks.handle to networks.description)
        // With bestOnly, network 9 becomes the current handle even though its type ranks lowest.
        assertTrue(networks.update(9, "other", bestOnly = true))
        assertEquals(9L, networks.handle)
    }

    @Test
    fun vpnStateAppliesStatusRetryAndCounters() {
        // VpnState is shared across tests, so it is reset before any event is applied.
        VpnState.reset()
        VpnState.apply(org.json.JSONObject("""{"type":"status","status":"error","error":"Boom","in_ms":0}"""))
        assertEquals(listOf("error", "Boom", 0L), listOf(VpnState.status, VpnState.error, VpnState.reconnectInMs))
        VpnState.apply(org.json.JSONObject("""{"type":"retry","in_ms":5000}"""))
        // After a retry of 5000 ms, the remaining wait is expected to be anywhere from 1 to 5000.
        assertTrue(VpnState.reconnectInMs in 1..5000)
        VpnState.apply(org.json.JSONObject("""{"type":"status","status":"connected"}"""))
        assertNull(VpnState.error)
        VpnState.apply(org.json.JSONObject("""{"type":"counters","bytes_up":3,"dropped":2}"""))
        VpnState.apply(org.json.JSONObject("""{"type":"counters","bytes_up":4}"""))
        // Each counters event replaces every counter: the second one lacks "dropped", so dropped
        // goes back to 0, and bytes_up becomes 4, not 3 + 4.
        assertEquals(listOf(4L, 0L), listOf(VpnState.bytesUp, VpnState.dropped))
        VpnState.status = "disconnected"
    }
}
