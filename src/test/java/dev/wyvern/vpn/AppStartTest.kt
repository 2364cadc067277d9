/*
 * Starts the app under Robolectric through AppDriver and checks how it is wired together: the
 * application class, the webview placed as the content's first child and handed to PluginManager,
 * and the order in which lifecycle steps reach Rust and the plugins. ShadowRust.calls is one
 * shared record that any test can fill, so each test that counts entries clears it first. The
 * other two tests check that window insets become content padding, and that start fails when core
 * dumps can't be turned off.
 */
package dev.wyvern.vpn

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.tauri.plugin.Plugin
import app.tauri.plugin.PluginManager
import dev.wyvern.vpn.stubs.AppDriver
import dev.wyvern.vpn.stubs.ShadowRust
import dev.wyvern.vpn.stubs.ShadowWyvernCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithItsWebviewAndPlugin() {
        // The record is cleared before AppDriver starts the app, so its first entries come from
        // this start alone.
        ShadowRust.calls.clear()
        val app = AppDriver()
        assertTrue(app.app is WyvernApplication)
        val content = app.activity.findViewById<ViewGroup>(android.R.id.content)
        assertSame(app.webView, content.getChildAt(0))
        assertSame(app.webView, PluginManager.webView)
        assertEquals(0, app.ok("listProfiles").getJSONArray("profiles").length())
        // Only the first four entries are checked, because the listProfiles call just above may
        // add its own ipc entry after them.
        assertEquals(listOf("create", "wryCreate", "start", "resume"), ShadowRust.calls.take(4))
        assertFalse(app.activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun lifecycleStepsReachRustAndThePlugins() {
        val app = AppDriver()
        val steps = ArrayList<String>()
        // A probe plugin is loaded after start and writes down each step that PluginManager
        // forwards to it.
        PluginManager.load(app.webView, "probe", object : Plugin(app.activity) {
            override fun onNewIntent(intent: Intent) { steps += "newIntent" }
            override fun onRestart() { steps += "restart" }
            override fun onResume() { steps += "resume" }
            override fun onPause() { steps += "pause" }
            override fun onStop() { steps += "stop" }
            override fun onDestroy() { steps += "destroy" }
            override fun onConfigurationChanged(newConfig: Configuration) { steps += "configuration" }
        })
        ShadowRust.calls.clear()
        app.controller.pause().stop().restart().resume().newIntent(Intent())
            .configurationChange(Configuration(app.activity.resources.configuration).apply { orientation = 2 })
            .pause().stop().destroy()
        // Rust sees six of the steps: restart arrives as "start", while newIntent, the
        // configuration change and destroy add no Rust entry. The probe plugin sees all nine
        // steps, in the order they were driven.
        assertEquals(listOf("pause", "stop", "start", "resume", "pause", "stop"), ShadowRust.calls)
        assertEquals(
            listOf("pause", "stop", "restart", "resume", "newIntent", "configuration", "pause", "stop", "destroy"),
            steps,
        )
    }

    @Test
    fun contentIsPaddedBySystemBarsAndKeyboard() {
        val app = AppDriver()
        val content = app.activity.findViewById<View>(android.R.id.content)
        // Example: the bars inset 40 at the top and 20 at the bottom, and the keyboard insets 300
        // at the bottom.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()
        val left = ViewCompat.dispatchApplyWindowInsets(content, insets)
        // The bottom padding is the keyboard's 300, not the bars' 20, and the top padding is the
        // bars' 40.
        assertEquals(listOf(0, 40, 0, 300), with(content) { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
        assertTrue(left.isConsumed)
    }

    @Test
    fun startAbortsWhenCoreDumpsStayOn() {
        // The flag is static, so the finally block below turns it off again and later tests start
        // with core dumps refused nowhere.
        ShadowWyvernCore.coreDumpsRefused = true
        try {
            val error = assertThrows(IllegalStateException::class.java) {
                // attachBaseContext is protected, so it is called by reflection on a new
                // WyvernApplication, with the Robolectric application as its base.
                ReflectionHelpers.callInstanceMethod<Any>(
                    WyvernApplication(), "attachBaseContext",
                    ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()),
                )
            }
            assertEquals("Could not disable kernel core files", error.message)
        } finally {
            ShadowWyvernCore.coreDumpsRefused = false
        }
    }
}
