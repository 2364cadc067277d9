/*
 * Covers the page commands that reach other apps and the diagnostic files: opening https links and
 * VPN settings, reading, copying and clearing logs, exporting a test log through a share chooser,
 * and the size limit on the connection log. app.started is the last activity intent the app
 * started, and shadowOf(app.app) controls whether Robolectric requires a matching activity. Each
 * check works on real files under the app's directories.
 */
package dev.wyvern.vpn

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import dev.wyvern.vpn.stubs.AppDriver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = AppDriver()

    @Test
    fun openUrlOpensHttpsOnlyAndVpnSettingsOpen() {
        // Plain http is refused before any intent is sent.
        assertEquals("Only https addresses are opened.", app.refused("openUrl", """{"url":"http://example.com"}"""))
        app.ok("openUrl", """{"url":"https://example.com/help"}""")
        assertEquals(Uri.parse("https://example.com/help"), app.started!!.data)
        // With activity checking on, no app answers the https intent, so the command is refused;
        // it is turned off again for the checks that follow.
        shadowOf(app.app).checkActivities(true)
        assertEquals("No app can open this address.", app.refused("openUrl", """{"url":"https://example.com"}"""))
        shadowOf(app.app).checkActivities(false)
        app.ok("openVpnSettings")
        assertEquals(Settings.ACTION_VPN_SETTINGS, app.started!!.action)
    }

    @Test
    fun diagnosticsAreReadCopiedAndCleared() {
        val testLog = WyvernVpnService.testLogFile(app.app)
        assertEquals(testLog.path, app.ok("diagnosticInput").getString("path"))
        app.ok("copyConnectionLog", """{"text":"line 1"}""")
        val clip = app.app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("line 1", clip.getItemAt(0).text)
        // Clearing a log that doesn't exist still resolves; the second clear removes the file
        // written just before it.
        app.ok("clearTestLog")
        testLog.writeText("{}\n")
        app.ok("clearTestLog")
        assertFalse(testLog.exists())
    }

    @Test
    fun exportKeepsTheNewestFileAndSharesIt() {
        app.ok("exportTestLog", """{"text":"a,b","format":"csv"}""")
        // The started intent is a chooser, and the share intent itself sits in its EXTRA_INTENT.
        val csv = app.started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", csv.type)
        // JSON text exported with format "CSV" is expected as a .json file, and the earlier csv
        // file is gone, which leaves one file.
        app.ok("exportTestLog", """{"text":"{}","format":"CSV"}""")
        val files = File(app.app.cacheDir, "export").listFiles()!!
        assertEquals(1, files.size)
        assertTrue(files[0].name.endsWith(".json"))
        val json = app.started!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = json.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream is a content URI from the dev.wyvern.vpn.export authority, and it
        // reads back the exported text.
        assertEquals(listOf("application/json", "dev.wyvern.vpn.export"), listOf(json.type, uri.authority))
        assertEquals("{}", app.app.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun theConnectionLogIsClearedOnceItReachesOneMebibyte() {
        val log = WyvernVpnService.diagnosticLogFile(app.app)
        // The log starts one byte short of 1 MiB (1048575 bytes). "first" is appended because the
        // log is still below the limit, which takes it past 1048576.
        log.writeText("x".repeat(1024 * 1024 - 1))
        WyvernVpnService.diagnostic(app.app, "first")
        assertTrue(log.length() > 1024 * 1024)
        WyvernVpnService.diagnostic(app.app, "second")
        // Because the log was past the limit, "second" starts a fresh log that holds one line: a
        // single non-space prefix, then " second".
        assertTrue(log.readText().matches(Regex("\\S+ second\n")))
    }
}
