/*
 * Drives the page commands for saved connections through AppDriver and the ok and refused helpers,
 * then checks the answers and the list that listProfiles returns. Many of the expected messages
 * are the ones LinkStore throws, so changing that text breaks these tests. Each test builds its
 * own driver, and tearDown closes it so that no tunnel or VpnState survives into the next test.
 * The tests cover listing, selecting, renaming and removing, import and retirement, enrollment,
 * the rules of forgetSetup, and stored data that can't be read.
 */
package dev.wyvern.vpn

import dev.wyvern.vpn.stubs.AppDriver
import dev.wyvern.vpn.stubs.ShadowRust
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionsTest {
    private val app = AppDriver()

    @After fun tearDown() = app.close()

    /**
     * Renders each listed profile as its name, with "*" added for the selected one, in list order;
     * for example ["home", "office*"].
     */
    private fun names() = app.ok("listProfiles").getJSONArray("profiles").let { list ->
        (0 until list.length()).map { list.getJSONObject(it).run { "${getString("name")}${if (getBoolean("selected")) "*" else ""}" } }
    }

    @Test
    fun pageMessagesReachRustAndComeBackAsAnswers() {
        ShadowRust.calls.clear()
        assertEquals("Command nothing is not found.", app.refused("nothing"))
        assertEquals(listOf("ipc https://tauri.localhost/"), ShadowRust.calls)
        (shadowOf(app.webView).getJavascriptInterface("ipc") as Ipc).postMessage(null)
        assertEquals(1, ShadowRust.calls.size)
    }

    @Test
    fun savedConnectionsAreListedSelectedRenamedAndRemoved() {
        app.ok("saveProfile", profile("home"))
        app.ok("saveProfile", profile("office"))
        // Each import selects the connection it just saved, and the list keeps the order of first
        // import.
        assertEquals(listOf("home", "office*"), names())
        // selectProfile answers with the whole list; home stays first because selecting it doesn't
        // reorder the list.
        assertEquals("home", app.ok("selectProfile", """{"id":"home"}""").getJSONArray("profiles").getJSONObject(0).getString("id"))
        // The name " Home " is stored trimmed as "Home", and the "*" has moved to home because of
        // the select above.
        assertEquals(listOf("Home*", "office"), app.ok("renameProfile", """{"id":"home","name":" Home "}""").let { names() })
        val state = app.ok("state")
        // state reports the selected connection's exit address, and "disconnected" while no tunnel
        // runs.
        assertEquals(listOf(true, "home.example.net:443", "disconnected"), listOf(state.get("hasProfile"), state.get("exitAddress"), state.get("status")))
        app.ok("removeProfile", """{"id":"home"}""")
        assertEquals(listOf("office"), names())
        // Removing the selected connection also clears the selection, so one connection is left
        // but none is selected, which yields the choose notice.
        assertEquals("Choose one of the saved connections.", app.ok("hasSetup").getString("profilesNotice"))
        assertEquals("That connection is not saved.", app.refused("selectProfile", """{"id":"home"}"""))
        // A blank name is refused before any lookup by id.
        assertEquals("Give the connection a name.", app.refused("renameProfile", """{"id":"office","name":" "}"""))
        // An id that isn't a string is refused with the command's own message, not one of
        // LinkStore's.
        assertEquals("Could not remove the connection.", app.refused("removeProfile", """{"id":{"x":1}}"""))
    }

    @Test
    fun importRefusesABadProfileAndRetiresAReplacedLinkOnce() {
        // A v4 header gets no credential back from the core import, so it is refused as not a
        // valid v5 profile.
        assertEquals("This is not a valid Wyvern v5 profile.", app.refused("saveProfile", """{"profile":"[Wyvern v4]\nid = a\nexit = a:1"}"""))
        app.ok("saveProfile", profile("home"))
        // The first import of an id replaces nothing, so no notice is raised.
        assertFalse(app.ok("retiredLinkNotice").getBoolean("retired"))
        // A second import of the same id with other lines replaces the link in place and raises
        // the retired flag.
        app.ok("saveProfile", profile("home", "ipv4 = 10.70.0.9"))
        assertEquals(listOf("home*"), names())
        // The notice is shown once; reading it clears the flag, so the next read is false.
        assertTrue(app.ok("retiredLinkNotice").getBoolean("retired"))
        assertFalse(app.ok("retiredLinkNotice").getBoolean("retired"))
    }

    @Test
    fun enrollmentAnswersARequestAndTakesItsSealedResponse() {
        assertEquals("Could not begin Wyvern enrollment.", app.refused("beginEnrollment", """{"signer":""}"""))
        val request = app.ok("beginEnrollment", """{"signer":"signer.example.net"}""").getString("request")
        // The token is read from the request's "token = " line and later pasted into the sealed
        // response.
        val token = request.substringAfter("token = ").trim()
        assertTrue(app.ok("hasSetup").getBoolean("hasPendingEnrollment"))
        val sealed = "[Wyvern v5 sealed]\nenrollment = %s\nid = work\nexit = work.example.net:443"
        // A sealed response that carries the wrong token ("0") is refused like any invalid
        // profile.
        assertEquals("This is not a valid Wyvern v5 profile.", app.refused("saveProfile", JSONObject().put("profile", sealed.format("0")).toString()))
        app.ok("saveProfile", JSONObject().put("profile", sealed.format(token)).toString())
        // Importing the matching sealed response saves the connection and clears the pending
        // enrollment.
        assertEquals(listOf(true, false), app.ok("hasSetup").run { listOf(get("hasProfile"), get("hasPendingEnrollment")) })
        app.ok("beginEnrollment", """{"signer":"signer.example.net"}""")
        // While an enrollment is pending, a plain forgetSetup is expected to drop only that
        // enrollment and keep the saved connection.
        app.ok("forgetSetup")
        assertEquals(listOf(true, false), app.ok("hasSetup").run { listOf(get("hasProfile"), get("hasPendingEnrollment")) })
    }

    @Test
    fun forgetSetupFollowsItsRules() {
        app.ok("saveProfile", profile("home"))
        // With a single connection and nothing pending, a plain forgetSetup removes that
        // connection.
        app.ok("forgetSetup")
        assertFalse(app.ok("hasSetup").getBoolean("hasProfile"))
        app.ok("saveProfile", profile("home"))
        app.ok("saveProfile", profile("office"))
        // Once two connections are saved, forgetting needs "all": true; anything less is refused.
        assertEquals("Remove connections one by one.", app.refused("forgetSetup", """{"all":false}"""))
        // running is set directly on the shared VpnState and reset before anything else runs, so
        // close() has no tunnel to disconnect.
        VpnState.running = true
        assertEquals("Disconnect before removing the saved connections.", app.refused("forgetSetup", """{"all":true}"""))
        VpnState.running = false
        app.ok("forgetSetup", """{"all":true}""")
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun unreadableDataIsAnErrorAndSavedDataSurvivesARestart() {
        app.ok("saveProfile", profile("home"))
        // The first driver is destroyed and a new one reads the same preferences file, so the
        // saved connection outlives the activity.
        app.controller.pause().stop().destroy()
        val again = AppDriver()
        assertEquals(listOf(true, "home.example.net:443"), again.ok("state").run { listOf(get("hasProfile"), get("exitAddress")) })
        // Corrupting "links" directly makes LinkStore's parse fail, and every read then reports
        // the unreadable message.
        app.app.getSharedPreferences("wyvern_links", 0).edit().putString("links", "{broken").commit()
        val error = "The saved connections can't be read. Forget the setup and import your profile again."
        // state still resolves, and carries the error in profilesError, because status catches the
        // store's error.
        assertEquals(error, again.ok("state").getString("profilesError"))
        assertEquals(error, again.refused("listProfiles"))
        assertEquals(error, again.refused("connect"))
        // Unreadable data counts as saved connections, so only the forget-all path can clear it.
        assertEquals("Remove connections one by one.", again.refused("forgetSetup"))
        again.ok("forgetSetup", """{"all":true}""")
        // After forget-all, "links" is gone, its "[]" default parses, and the error disappears.
        assertFalse(again.ok("state").has("profilesError"))
    }
}
