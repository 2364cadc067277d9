/*
 * Drives the tunnel end to end: connect, disconnect, revoke, failures and network changes, with
 * the core stubbed by ShadowWyvernCore, whose events list feeds engine events. Lines such as
 * "!revoke" or "!network wifi" are sent with app.line, awaitStatus and eventually wait for the
 * threads, and app.service holds the running service until it stops. tearDown calls close(), which
 * disconnects and resets VpnState, so each test starts with no tunnel. Route hints are checked
 * through the diagnostic log and through LinkStore's scoped hint calls.
 */
package dev.wyvern.vpn

import android.content.pm.ServiceInfo
import dev.wyvern.vpn.stubs.AppDriver
import dev.wyvern.vpn.stubs.ShadowWyvernCore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app = AppDriver()

    @After fun tearDown() = app.close()

    private fun connect() {
        // With consent granted, connect resolves with denied set to false.
        assertFalse(app.ok("connect").getBoolean("denied"))
        app.awaitStatus("connected")
        assertTrue(VpnState.running)
    }

    @Test
    fun connectBringsTheTunnelUpAndDisconnectTakesItDown() {
        app.ok("saveProfile", profile("home"))
        connect()
        val service = shadowOf(app.service!!.get())
        // The event thread posts the notification just after it sets the status.
        eventually { service.lastForegroundNotification.extras.getString("android.text") == "Connected" }
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, app.service!!.get().foregroundServiceType)
        app.ok("disconnect")
        app.awaitStatus("disconnected")
        assertFalse(VpnState.running)
        // Once disconnected, the driver no longer holds a service.
        assertNull(app.service)
        assertTrue(app.log().contains("Disconnect requested"))
        connect()
        // A reconnect that reaches the service before its queued core stop has run.
        val running = app.service!!.get()
        // Both commands are sent while the test holds this monitor, so the stop and the connect
        // are both queued before either can proceed.
        synchronized(ShadowWyvernCore::class.java) {
            running.onStartCommand(WyvernVpnService.intent(app.app, WyvernVpnService.ACTION_DISCONNECT), 0, 8)
            running.onStartCommand(WyvernVpnService.intent(app.app, WyvernVpnService.ACTION_CONNECT), 0, 9)
        }
        app.awaitStatus("connected")
        // The pause lets the queued work settle before a new event is added, and the counter shows
        // that events still reach VpnState after the race.
        Thread.sleep(600)
        ShadowWyvernCore.events.add("""{"type":"counters","bytes_up":3}""")
        eventually { VpnState.bytesUp == 3L }
    }

    @Test
    fun theNotificationsDisconnectAndAndroidsRevokeStopTheTunnel() {
        app.ok("saveProfile", profile("home"))
        connect()
        // The notification's disconnect stops the tunnel before the line returns, with no wait
        // needed.
        app.line("!notification disconnect")
        assertFalse(VpnState.running)
        assertNull(app.service)
        connect()
        app.line("!revoke")
        assertFalse(VpnState.running)
        assertTrue(app.log().contains("Android revoked the VPN"))
    }

    @Test
    fun connectChecksTheStoreThenAsksForConsent() {
        // connect is refused with no profile stored, and again while an enrollment is pending.
        assertEquals("No profile stored", app.refused("connect"))
        app.ok("beginEnrollment", """{"signer":"signer.example.net"}""")
        assertEquals("Import the sealed enrollment response before connecting.", app.refused("connect"))
        app.ok("saveProfile", profile("home"))
        // With consent denied, connect resolves with denied true, logs it and starts no service,
        // yet the notification permission is still granted.
        app.consent = false
        assertTrue(app.ok("connect").getBoolean("denied"))
        assertTrue(app.log().contains("VPN permission was not granted"))
        assertNull(app.service)
        assertTrue(app.android.contains("granted android.permission.POST_NOTIFICATIONS"))
    }

    @Test
    fun eachTunnelFailureSetsItsOwnError() {
        // The exit "nowhere" has no port, so it fails the host:port check.
        val badExit = "[Wyvern v5]\nid = a\nexit = nowhere\nipv4 = 10.70.0.2\nipv6 = fd70::2\ndns = 10.70.0.1"
        mapOf(
            profile("a", "ipv4 = 10.70.0.2") to "Open Wyvern and import a valid Wyvern v5 profile.",
            profile("a", "ipv4 = 10.70.0.300", "ipv6 = fd70::2", "dns = 10.70.0.1") to
                "Android refused the VPN interface; connect from the app once.",
            JSONObject().put("profile", badExit).toString() to "The exit address nowhere is not host:port.",
        ).forEach { (profile, error) ->
            app.ok("saveProfile", profile)
            app.ok("connect")
            app.awaitStatus("error")
            // Settling repeats until the failed service is gone, so the next entry starts clean.
            eventually { app.settle(); app.service == null }
            assertEquals(error, VpnState.error)
            assertFalse(VpnState.running)
        }
    }

    @Test
    fun networkHandoffReachesTheCoreWithItsKey() {
        app.ok("saveProfile", profile("home"))
        connect()
        // The Wi-Fi key is 64 hex characters: LinkStore.wifiKey hex-encodes a 32-byte HMAC-SHA256.
        val wifi = Regex("route hint saved for (wifi/[0-9a-f]{64}): direct")
        eventually { wifi.containsMatchIn(app.log()) }
        app.line("!network cellular")
        // Cellular is keyed as cell/26201, and ethernet below by its network handle.
        eventually { app.log().contains("route hint saved for cell/26201: direct") }
        assertEquals("cellular, Wyvern Mobile", VpnState.network)
        app.line("!network ethernet")
        eventually { Regex("route hint saved for handle/[0-9]+: direct").containsMatchIn(app.log()) }
        app.line("!network none")
        // With no network, the status waits instead of failing.
        app.awaitStatus("waiting_for_network")
        assertEquals("none", VpnState.network)
        app.line("!network wifi")
        // Back on Wi-Fi, the same key is read back, because the per-install secret behind the HMAC
        // stays the same.
        eventually { app.log().contains("route hint for ${wifi.find(app.log())!!.groupValues[1]}: direct") }
    }

    @Test
    fun routeHintsAreKeptPerCredentialAndReadBackByTheCore() {
        app.ok("saveProfile", profile("home"))
        // The scope is the SHA-256 digest of the stored credential text.
        val scope = LinkStore.loadForTunnel(app.app)!!.routeHintScope
        // A hint saved as fallback before connecting is read back by the core as "fallback".
        LinkStore.saveV5RouteHint(app.app, scope, "home", "cell/26201", true)
        app.line("!network cellular")
        connect()
        eventually { app.log().contains("route hint for cell/26201: fallback") }
        // The hint key includes the profile id, so another id finds nothing.
        assertNull(LinkStore.v5RouteHint(app.app, scope, "other", "cell/26201"))
        app.close()
        // Re-importing with other lines changes the credential text, so the old digest matches no
        // link and the old hint is gone.
        app.ok("saveProfile", profile("home", "ipv4 = 10.70.0.9", "ipv6 = fd70::9", "dns = 10.70.0.1"))
        assertNull(LinkStore.v5RouteHint(app.app, scope, "home", "cell/26201"))
    }

    @Test
    fun engineEventsUpdateTheStateAndLateOnesFollowTheRules() {
        app.ok("saveProfile", profile("home"))
        connect()
        ShadowWyvernCore.events.add("""{"type":"counters","bytes_up":5,"bytes_down":7,"streams":1}""")
        ShadowWyvernCore.events.add("""{"type":"status","status":"reconnecting","in_ms":60000}""")
        eventually { VpnState.status == "reconnecting" }
        // dnsQueries is missing from the event and reads as 0.
        assertEquals(listOf(5L, 7L, 1L, 0L), with(VpnState) { listOf(bytesUp, bytesDown, streams, dnsQueries) })
        // The 60000 ms wait has only begun, so more than 50000 should remain.
        assertTrue(VpnState.reconnectInMs > 50000)
        app.settle()
        eventually { shadowOf(app.service!!.get()).lastForegroundNotification.extras.getString("android.text") == "Reconnecting" }
        // With running false, the test expects a late status to be ignored while counters and an
        // error still apply; running is set back so that close() disconnects.
        VpnState.running = false
        ShadowWyvernCore.events.add("""{"type":"status","status":"connected"}""")
        ShadowWyvernCore.events.add("""{"type":"counters","bytes_up":9}""")
        eventually { VpnState.bytesUp == 9L }
        assertEquals("reconnecting", VpnState.status)
        ShadowWyvernCore.events.add("""{"type":"status","status":"error","error":"Exit unreachable"}""")
        eventually { VpnState.error == "Exit unreachable" }
        VpnState.running = true
    }
}
