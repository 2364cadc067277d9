/*
 * The start: boots the app under Robolectric (WyvernApplication, MainActivity with its webview,
 * WyvernPlugin loaded), then reads page messages from standard input, one JSON object a line,
 * posts each through the webview's Ipc bridge as the page's script would and prints the answer the
 * page gets. It plays Android's part for what the app asks of the system: started service intents
 * run WyvernVpnService, the VPN consent screen answers, and lines that begin with "!" act as the
 * device (see the README). AppDriver is the same harness for the tests.
 */
package dev.wyvern.vpn.stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.net.wifi.WifiInfo
import android.os.Looper
import android.telephony.TelephonyManager
import android.webkit.WebView
import dev.wyvern.vpn.Ipc
import dev.wyvern.vpn.MainActivity
import dev.wyvern.vpn.VpnState
import dev.wyvern.vpn.WyvernVpnService
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

fun main() {
    val result = JUnitCore().run(Request.aClass(Session::class.java))
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Session {
    @Test
    fun run() {
        val app = AppDriver()
        println("ready: type page messages, one JSON object a line (see the README)")
        val lines = generateSequence(::readLine).iterator()
        while (true) {
            app.android.forEach { println("android: $it") }
            app.android.clear()
            val line = if (lines.hasNext()) lines.next().trim() else break
            try {
                if (line.isNotEmpty()) app.line(line)?.let(::println)
            } catch (e: Exception) {
                println("start: ${e.message ?: e}")
            }
        }
        app.controller.pause().stop().destroy()
    }
}

/** Boots the app and answers for the device. */
class AppDriver {
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()
    val app: Application get() = RuntimeEnvironment.getApplication()
    val webView: WebView get() = activity.webView
    var service: ServiceController<WyvernVpnService>? = null
    /** What the device did for the app, in words. */
    val android = ArrayList<String>()
    /** The last activity that the app started, the consent screen aside. */
    var started: Intent? = null
    /** How the VPN consent screen answers. */
    var consent = true
    private var serviceStarts = 0
    private var network: Network? = null
    private var answered: String? = null

    init {
        ShadowVpnService.setPrepareResult(CONSENT)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkOperatorName("Wyvern Mobile")
            setNetworkOperator("26201")
            setTelephonyManagerForSubscriptionId(1, app.getSystemService(TelephonyManager::class.java))
        }
        useNetwork("wifi")
        controller.setup()
        // The webview engine starts loading the page that the activity asked for.
        webView.webViewClient.onPageStarted(webView, webView.url, null)
        settle()
    }

    /** One line of input: a page message, or a device action after "!". */
    fun line(line: String): String? = if (line.startsWith("!")) {
        device(line.substring(1).trim().split(Regex("\\s+")))
    } else {
        post(line)
    }

    /** Posts the message as the page's script would, and gives the page's answer. */
    fun post(message: String): String? {
        (shadowOf(webView).getJavascriptInterface("ipc") as Ipc).postMessage(message)
        settle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        return script.takeIf { it !== answered }?.also { answered = it }
    }

    /** Calls a plugin command with the payload, as the page does. */
    fun call(command: String, payload: String = "{}"): String? =
        post("""{"cmd":"plugin:wyvern|$command","callback":1,"error":2,"payload":$payload}""")

    private fun device(words: List<String>): String? {
        when (words[0]) {
            "network" -> useNetwork(words[1])
            "consent" -> consent = words[1] == "allow"
            "revoke" -> {
                ShadowVpnService.setPrepareResult(CONSENT)
                service?.get()?.onRevoke()
            }
            "notification" -> {
                val shown = service?.let { shadowOf(it.get()).lastForegroundNotification }
                    ?.takeIf { !shadowOf(service!!.get()).isForegroundStopped }
                    ?: return "notification: none"
                if (words.getOrNull(1) == "disconnect") shown.actions[0].actionIntent.send()
                else return "notification: ${shown.extras.getString("android.text")}" +
                    " [${shown.actions.joinToString { it.title }}]"
            }
            "wait" -> awaitStatus(words[1])
            "log" -> return WyvernVpnService.diagnosticLogFile(app).readText().trimEnd()
            else -> return "start: unknown device action ${words[0]}"
        }
        settle()
        return null
    }

    /** Runs what the app asked of Android until nothing more is asked. */
    fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            var acted = false
            shadowOf(activity).nextStartedActivity?.let { intent ->
                acted = true
                if (intent === CONSENT) {
                    val result = if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED
                    android += "VPN consent ${if (consent) "given" else "refused"}"
                    if (consent) ShadowVpnService.setPrepareResult(null)
                    shadowOf(activity).receiveResult(intent, result, null)
                } else if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                    val asked = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                    shadowOf(app).grantPermissions(*asked)
                    android += "granted ${asked.joinToString()}"
                } else {
                    started = intent
                    android += "started activity ${intent.toUri(0)}"
                }
            }
            shadowOf(app).nextStartedService?.let { intent ->
                acted = true
                val running = service
                if (running == null) {
                    service = Robolectric.buildService(WyvernVpnService::class.java, intent)
                        .create().startCommand(0, ++serviceStarts)
                } else {
                    running.withIntent(intent).startCommand(0, ++serviceStarts)
                }
                Thread.sleep(300)
            }
            service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
                acted = true
                it.destroy()
                service = null
                Thread.sleep(300)
            }
            if (!acted) return
        }
    }

    /** Waits up to five seconds for the tunnel's status. */
    fun awaitStatus(status: String) {
        val until = System.currentTimeMillis() + 5000
        while (VpnState.status != status && System.currentTimeMillis() < until) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Makes the one underlying network wifi, ethernet, cellular or none, and tells the app's callbacks. */
    fun useNetwork(kind: String) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        val old = network
        shadow.clearAllNetworks()
        network = null
        if (kind != "none") {
            val net = ShadowNetwork.newInstance(++networkIds)
            val caps = ShadowNetworkCapabilities.newInstance()
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ).forEach { shadowOf(caps).addCapability(it) }
            if (kind == "wifi") {
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(caps).setTransportInfo(
                    WifiInfo.Builder().setSsid("Home".toByteArray()).setNetworkId(7).build(),
                )
            } else if (kind == "ethernet") {
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            } else {
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                ReflectionHelpers.callInstanceMethod<Any>(
                    caps, "setSubscriptionIds", ClassParameter.from(Set::class.java, setOf(1)),
                )
            }
            val type = if (kind == "wifi") ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
            shadow.addNetwork(
                net,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED),
            )
            shadow.setNetworkCapabilities(net, caps)
            network = net
            shadow.networkCallbacks.forEach { it.onCapabilitiesChanged(net, caps) }
        }
        old?.let { lost -> shadow.networkCallbacks.forEach { it.onLost(lost) } }
        android += "underlying network: $kind"
        Thread.sleep(100)
    }

    companion object {
        /** What VpnService.prepare gives until the user consents: the system's consent screen. */
        val CONSENT: Intent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        private var networkIds = 100
    }
}
