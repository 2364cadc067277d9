/*
 * Test helpers: page calls through the start's AppDriver, answered as resolve or reject.
 */
package dev.wyvern.vpn

import dev.wyvern.vpn.stubs.AppDriver
import dev.wyvern.vpn.stubs.ShadowWyvernCore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue

private fun AppDriver.answer(command: String, payload: String, function: Int): String {
    val script = call(command, payload) ?: error("$command gave no answer")
    assertTrue(script, script.startsWith("window[\"_$function\"]("))
    return script.substringAfter("](").dropLast(1)
}

/** Resolves, with its data (an empty object for none). */
fun AppDriver.ok(command: String, payload: String = "{}"): JSONObject =
    answer(command, payload, 1).let { if (it == "null") JSONObject() else JSONObject(it) }

/** Rejects, with its message. */
fun AppDriver.refused(command: String, payload: String = "{}"): String =
    JSONArray("[${answer(command, payload, 2)}]").getString(0)

fun profile(id: String, vararg lines: String) = JSONObject().put(
    "profile",
    "[Wyvern v5]\nid = $id\nexit = $id.example.net:443\n" +
        (lines.toList().ifEmpty { listOf("ipv4 = 10.70.0.2", "ipv6 = fd70::2", "dns = 10.70.0.1") })
            .joinToString("\n"),
).toString()

/** Waits up to five seconds for the check to hold. */
fun eventually(check: () -> Boolean) {
    val until = System.currentTimeMillis() + 5000
    while (!check()) {
        assertTrue("still not so after 5 s", System.currentTimeMillis() < until)
        Thread.sleep(20)
    }
}

fun AppDriver.log() = WyvernVpnService.diagnosticLogFile(app).readText()

/** Leaves no tunnel, event or state behind for the next test. */
fun AppDriver.close() {
    if (VpnState.running) call("disconnect")
    awaitStatus("disconnected")
    eventually { Thread.getAllStackTraces().keys.none { it.name == "wyvern-events" } }
    ShadowWyvernCore.events.clear()
    VpnState.status = "disconnected"
    VpnState.error = null
}
