/*
 * Runs the VPN service: it builds the Android tunnel interface from a stored profile, hands the
 * tunnel's file descriptor to WyvernCore on a single worker thread, and keeps a foreground
 * notification showing the connection status. VpnState is the state every part shares.
 * establishTunnel sets running, stopCore clears it, and the event thread and network callbacks
 * check it before they act. A connect runs startTunnel, then establishTunnel, startEvents,
 * watchNetwork, and finally the core start on the worker. stopTunnel undoes this by unregistering
 * the network callback, queuing the core stop and removing the notification. All core calls go
 * through one executor, so start, network changes and stop reach the core in the order they were
 * queued.
 */
package dev.wyvern.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.net.wifi.WifiInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.telephony.TelephonyManager
import android.util.Log
import java.util.concurrent.Executors
import org.json.JSONObject

class WyvernVpnService : VpnService() {
    /**
     * A single thread, so WyvernCore.start, networkChanged and stop never run at the same time and
     * always run in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val networks = UnderlyingNetworks()
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var events: Thread? = null
    /**
     * Volatile because the event thread reads it while the main thread and the worker write it;
     * the event loop exits only once this is false.
     */
    @Volatile private var polling = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other intent starts the tunnel, including a null intent, which Android sends when it
        // restarts a START_STICKY service.
        if (intent?.action == ACTION_DISCONNECT) {
            diagnostic(this, "Disconnect requested")
            stopTunnel()
            return START_NOT_STICKY
        }
        startTunnel()
        return START_STICKY
    }

    override fun onRevoke() {
        diagnostic(this, "Android revoked the VPN")
        stopTunnel()
    }

    override fun onDestroy() {
        // The running check skips a second stop after stopTunnel. shutdown still lets an already
        // queued WyvernCore.stop task finish.
        if (VpnState.running) stopCore()
        worker.shutdown()
        super.onDestroy()
    }

    private fun startTunnel() {
        // A repeated connect command while running is ignored, so a second interface is never
        // built.
        if (VpnState.running) return
        diagnostic(this, "Connect requested")
        createChannel()
        // force reposts the notification even when its label matches the one left over from an
        // earlier session.
        showStatus("connecting", force = true)
        // On null, establishTunnel has already set the error state and called finish.
        val tunnel = establishTunnel() ?: return
        val (credential, fileDescriptor) = tunnel
        try {
            startEvents()
            // Gives the initial underlying network description and key, which become the last two
            // arguments of WyvernCore.start.
            val startArguments = watchNetwork()
            worker.execute {
                // use closes the ParcelFileDescriptor wrapper after the call. detachFd has already
                // handed the raw descriptor to the core, so closing the wrapper does not close the
                // tunnel.
                val result = fileDescriptor.use {
                    WyvernCore.start(
                        CoreCallbacks(credential.routeHintScope),
                        credential.value,
                        it.detachFd(),
                        startArguments.first,
                        startArguments.second
                    )
                }
                // Any code other than 0 or 1 means the core did not start.
                if (result != 0 && result != 1) {
                    warn("core start failed: $result")
                    // keepStatus leaves whatever status and error the core reported visible
                    // instead of replacing them with disconnected.
                    stopTunnel(keepStatus = true)
                }
            }
        } catch (error: RuntimeException) {
            // Reached when startEvents, watchNetwork or execute throws. The worker never took the
            // descriptor, so it is closed here.
            fileDescriptor.close()
            VpnState.status = "error"
            VpnState.error = "Could not start the VPN interface."
            warn("VPN setup failed: ${error::class.java.simpleName}")
            stopTunnel(keepStatus = true)
        }
    }

    /**
     * Holds the LinkStore monitor for the whole load-and-establish sequence. Each failure sets
     * status "error", stores a user-facing message, calls finish and returns null. Success resets
     * VpnState and marks it running before returning the credential and the descriptor.
     */
    private fun establishTunnel(): Pair<LinkStore.Credential, ParcelFileDescriptor>? = synchronized(LinkStore) {
        val stored = LinkStore.loadForTunnel(this) ?: run {
            VpnState.status = "error"
            // The message depends on whether an enrollment is still waiting for its sealed
            // response.
            VpnState.error = if (LinkStore.hasPendingEnrollment(this)) {
                "Import the sealed enrollment response before connecting."
            } else {
                "Open Wyvern and import a Wyvern v5 profile."
            }
            diagnostic(this, "No usable VPN setup stored")
            finish()
            return null
        }
        // A null result stops here. Otherwise the JSON must carry deviceIpv4, deviceIpv6 and dns,
        // which the builder reads below.
        val profileNetwork = WyvernCore.profileNetwork(stored.value) ?: run {
            VpnState.status = "error"
            VpnState.error = "Open Wyvern and import a valid Wyvern v5 profile."
            diagnostic(this, "Invalid stored VPN setup")
            finish()
            return null
        }
        // The core is told whether the device is on API 33 or later. A null plan from the core or
        // from RoutePlan.parse falls back to RoutePlan.ALL.
        val plan = WyvernCore.routePlan(stored.value, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ?.let { RoutePlan.parse(it) } ?: RoutePlan.ALL
        val fileDescriptor = try {
            val network = JSONObject(profileNetwork)
            // The device addresses are single hosts, /32 for IPv4 and /128 for IPv6.
            Builder()
                .setSession("Wyvern")
                .setMtu(MTU)
                .addAddress(network.getString("deviceIpv4"), 32)
                .addAddress(network.getString("deviceIpv6"), 128)
                .addDnsServer(network.getString("dns"))
                .setConfigureIntent(openAppIntent())
                .apply {
                    plan.applyTo(this)
                    // setMetered only exists from API 29, hence the guard.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setMetered(false)
                }
                .establish()
        } catch (error: Exception) {
            // This catches missing JSON keys and addresses the builder rejects. establish itself
            // returns null when the app is not prepared as a VPN, which the check below reports.
            warn("establish failed: ${error::class.java.simpleName}")
            null
        }
        if (fileDescriptor == null) {
            VpnState.status = "error"
            VpnState.error = "Android refused the VPN interface; connect from the app once."
            diagnostic(this, "Android refused the VPN interface")
            finish()
            return null
        }

        // reset runs before running is set, so no stale state from a previous session survives
        // into this one.
        VpnState.reset()
        VpnState.running = true
        Pair(stored, fileDescriptor)
    }

    private fun stopTunnel(keepStatus: Boolean = false) {
        // Only stops the core if it is running. finish runs either way, so the service and its
        // notification always go away.
        if (VpnState.running) stopCore()
        if (!keepStatus) {
            VpnState.status = "disconnected"
            VpnState.error = null
        }
        finish()
    }

    private fun stopCore() {
        // running is cleared first, so the event thread and network callbacks stop acting at once.
        // polling is cleared only after WyvernCore.stop returns on the worker. This lets the event
        // loop drain events emitted during the stop and exit on the next empty poll. A reconnect
        // on this service that has set running again by then (under the LinkStore monitor, in
        // establishTunnel) keeps polling for its own session; a destroyed service has none.
        VpnState.running = false
        unwatchNetwork()
        worker.execute {
            WyvernCore.stop()
            synchronized(LinkStore) { if (!VpnState.running || worker.isShutdown) polling = false }
        }
    }

    private fun finish() {
        // STOP_FOREGROUND_REMOVE also removes the status notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Logs a warning to logcat and to the connection diagnostics file. */
    private fun warn(message: String) {
        Log.w(TAG, message)
        diagnostic(this, message)
    }

    /**
     * The object handed to WyvernCore.start; the core calls back into these methods. scope comes
     * from the stored credential and is passed to every LinkStore route-hint call.
     */
    private inner class CoreCallbacks(private val scope: LinkStore.RouteHintScope) {
        /**
         * VpnService.protect routes this socket outside the tunnel, so the core's own traffic does
         * not loop back into the VPN.
         */
        fun protect(fd: Int): Boolean = this@WyvernVpnService.protect(fd)
        fun v5RouteHint(profileId: String, networkKey: String): Int =
            when (
                LinkStore.v5RouteHint(this@WyvernVpnService, scope, profileId, networkKey)
            ) {
                // The nullable hint is mapped to an Int: true gives 1, false gives 0 and null
                // gives -1.
                true -> 1
                false -> 0
                null -> -1
            }

        fun saveV5RouteHint(profileId: String, networkKey: String, fallback: Boolean) {
            LinkStore.saveV5RouteHint(
                this@WyvernVpnService,
                scope,
                profileId,
                networkKey,
                fallback
            )
        }
    }

    private fun startEvents() {
        // A thread still alive from an earlier session is reused. Setting polling again keeps it
        // from exiting.
        if (events?.isAlive == true) {
            polling = true
            return
        }
        polling = true
        events = Thread({
            while (true) {
                // Waits up to 500 ms; null means no event arrived in that time.
                val event = WyvernCore.pollEvent(500)
                if (event == null) {
                    // The loop ends only on an empty poll after polling was cleared, so queued
                    // events are still handled.
                    if (!polling) break
                    continue
                }
                // Events that are not valid JSON are skipped.
                val json = try { JSONObject(event) } catch (_: Exception) { continue }
                // Persist the engine's own breadcrumbs so failed connections leave a trail.
                val eventType = json.optString("type")
                when (eventType) {
                    "retry" -> diagnostic(this, "engine: retry scheduled in ${json.optLong("in_ms")} ms")
                    "status" -> diagnostic(this, "engine status: ${json.optString("status")}")
                    "diagnostic" -> diagnostic(this, "engine: ${json.optString("message")}")
                }
                // After a stop, status events change VpnState only when they report "error", so a
                // late status cannot overwrite "disconnected". Other event types still reach apply
                // below.
                if (!VpnState.running && eventType == "status") {
                    if (json.optString("status") == "error") VpnState.apply(json)
                    continue
                }
                VpnState.apply(json)
                // The notification is refreshed only while running, so it is not posted again
                // after a stop.
                if (eventType == "status" && VpnState.running) showStatus(VpnState.status)
            }
        }, "wyvern-events").apply { isDaemon = true; start() }
    }

    private fun createChannel() {
        // Creating a channel that already exists with the same id does not create a second one, so
        // calling this on every connect is harmless.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(CHANNEL, "VPN status", NotificationManager.IMPORTANCE_LOW)
            )
    }

    private fun openAppIntent(): PendingIntent {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        return PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * The last label posted, used to skip reposting an identical notification.
     */
    private var shownStatus = ""
    private fun showStatus(status: String, force: Boolean = false) {
        // Any other status, including "error", is shown as Reconnecting.
        val label = when (status) {
            "connected" -> "Connected"
            "connecting" -> "Connecting"
            "waiting_for_network" -> "Waiting for network"
            else -> "Reconnecting"
        }
        if (!force && label == shownStatus) return
        shownStatus = label
        // The disconnect action sends ACTION_DISCONNECT back to onStartCommand.
        val disconnect = PendingIntent.getService(
            this, 1, intent(this, ACTION_DISCONNECT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_wyvern)
            .setContentTitle("Wyvern")
            .setContentText(label)
            .setOngoing(true)
            .setContentIntent(openAppIntent())
            .addAction(Notification.Action.Builder(null, "Disconnect", disconnect).build())
            .build()
        try {
            // On API 34 and later, startForeground needs an explicit service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else startForeground(NOTIFICATION_ID, notification)
        } catch (error: Exception) {
            // A failure is only logged; the tunnel keeps running without the notification.
            warn("startForeground: ${error::class.java.simpleName}")
        }
    }

    private fun watchNetwork(): Pair<String, String> {
        val cm = getSystemService(ConnectivityManager::class.java)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // Clears the set so networks from a previous session are not carried over.
        networks.clear()
        // Seed with the networks that already exist before the callback is registered.
        cm.allNetworks.forEach { network ->
            cm.getNetworkCapabilities(network)
                ?.takeIf {
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                }
                ?.let { networks.update(network.networkHandle, describe(it)) }
        }
        val initialPayload = networks.description
        val initialNetworkKey = networkKey(cm, networks.handle)
        VpnState.network = initialPayload
        diagnostic(this, "Underlying network: $initialPayload")
        netCallback = object : ConnectivityManager.NetworkCallback() {
            private fun rotateIfChanged(changed: Boolean) {
                val payload = networks.description
                VpnState.network = payload
                if (changed) {
                    // Tell the core about the handoff on the worker thread.
                    diagnostic(this@WyvernVpnService, "Underlying network changed: $payload")
                    val networkKey = networkKey(cm, networks.handle)
                    // Queued on the worker, so the core always sees this handoff after start and
                    // before a queued stop.
                    worker.execute { WyvernCore.networkChanged(payload, networkKey) }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities
            ) {
                // Ignores a callback object that has been replaced or unregistered, and any
                // callback that arrives after the tunnel stopped.
                if (netCallback != this || !VpnState.running) return
                rotateIfChanged(
                    networks.update(
                        network.networkHandle,
                        describe(caps),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    )
                )
            }

            override fun onLost(network: Network) {
                if (netCallback != this || !VpnState.running) return
                // remove reports whether the set changed, so losing an untracked network does not
                // notify the core.
                rotateIfChanged(networks.remove(network.networkHandle))
            }
        }
        // Callbacks run on the main looper; API 31+ uses the best-matching network callback.
        val handler = Handler(Looper.getMainLooper())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cm.registerBestMatchingNetworkCallback(request, netCallback!!, handler)
        } else {
            cm.registerNetworkCallback(request, netCallback!!, handler)
        }
        return Pair(initialPayload, initialNetworkKey)
    }

    /**
     * Key for the current underlying network that is passed to the core: the operator code for
     * cellular, a key derived by LinkStore for Wi-Fi, otherwise the network handle.
     */
    private fun networkKey(cm: ConnectivityManager, handle: Long?): String {
        // An empty key means there is no current network or its capabilities are unavailable.
        if (handle == null) return ""
        val capabilities = cm.getNetworkCapabilities(Network.fromNetworkHandle(handle)) ?: return ""
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        ) {
            // The operator code is used only when the network belongs to exactly one subscription.
            val subscriptionId = capabilities.subscriptionIds.singleOrNull()
            if (subscriptionId != null) {
                val plmn = runCatching {
                    getSystemService(TelephonyManager::class.java)
                        .createForSubscriptionId(subscriptionId)
                        .networkOperator
                }.getOrNull()
                // Accepts only a 5- or 6-digit operator code; for example 123456 gives
                // "cell/123456". Anything else falls through to the later checks.
                if (plmn?.matches(Regex("[0-9]{5,6}")) == true) return "cell/$plmn"
            }
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        ) {
            val wifi = capabilities.transportInfo as? WifiInfo
            val ssid = runCatching { wifi?.ssid }.getOrNull()
            // "<unknown ssid>" is what Android returns when the SSID is hidden from the app. In
            // that case, and for a blank SSID, the key becomes "handle/…". An empty wifiKey result
            // gives "" instead.
            if (!ssid.isNullOrBlank() && ssid != "<unknown ssid>")
                return LinkStore.wifiKey(this, "${wifi?.networkId}/$ssid")
                    .takeIf { it.isNotEmpty() }
                    ?.let { "wifi/$it" } ?: ""
        }
        // For example, handle 123 gives "handle/123".
        return "handle/$handle"
    }

    private fun unwatchNetwork() {
        netCallback?.let {
            // Unregistering a callback that is not registered throws, so errors are ignored here.
            try { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
            catch (_: Exception) {}
        }
        netCallback = null
    }

    /** Short label for the network's transport, with the operator name for cellular. */
    private fun describe(caps: NetworkCapabilities): String = when {
        // The checks run in order, so a network with both Wi-Fi and cellular transports is
        // described as "wifi".
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
            // The name comes from the default TelephonyManager, not from the network's own
            // subscription.
            val provider = try { getSystemService(TelephonyManager::class.java)?.networkOperatorName.orEmpty() } catch (_: Exception) { "" }
            if (provider.isEmpty()) "cellular" else "cellular, $provider"
        }
        else -> "other"
    }

    companion object {
        /**
         * Any action other than ACTION_DISCONNECT connects, so this constant is not checked in
         * onStartCommand.
         */
        const val ACTION_CONNECT = "dev.wyvern.vpn.CONNECT"
        const val ACTION_DISCONNECT = "dev.wyvern.vpn.DISCONNECT"
        private const val CHANNEL = "wyvern_status"
        private const val NOTIFICATION_ID = 1
        private const val MTU = 1500
        private const val TAG = "WyvernVpn"

        fun intent(ctx: Context, action: String) =
            Intent(ctx, WyvernVpnService::class.java).setAction(action)

        fun testLogFile(ctx: Context) = java.io.File(ctx.filesDir, "test-log.jsonl")

        fun diagnosticLogFile(ctx: Context) = java.io.File(ctx.filesDir, "connection.log")

        /** Appends to the connection log; the file is cleared once it reaches 1 MiB. */
        @Synchronized fun diagnostic(ctx: Context, message: String) {
            try {
                val file = diagnosticLogFile(ctx)
                // The size is checked before the append, so the file can exceed 1,048,576 bytes by
                // one line before it is cleared on the next call.
                if (file.length() >= 1024 * 1024) file.writeText("")
                file.appendText("${java.time.Instant.now()} $message\n")
            } catch (error: java.io.IOException) {
                // A write failure is logged to logcat only, so diagnostics never interrupt the
                // tunnel.
                Log.w(TAG, "Could not write connection diagnostics", error)
            }
        }
    }
}
