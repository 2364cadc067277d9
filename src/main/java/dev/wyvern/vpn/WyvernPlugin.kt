/*
 * Bridges the Tauri web UI to the VPN. Commands that change saved connections go through LinkStore
 * and answer with a fresh profile view. Live figures are read from VpnState, and the tunnel is
 * started or stopped only by sending action intents to WyvernVpnService. Connecting runs in a
 * fixed order: LinkStore status checks, a notification permission request, then
 * VpnService.prepare. When the system must ask the user for consent, the result comes back through
 * the vpnPrepared callback before startVpn runs. Failures reach the UI as rejections, and
 * LinkStore.ProfileError messages are the only exception text the UI sees.
 */
package dev.wyvern.vpn

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings

import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@TauriPlugin
class WyvernPlugin(private val activity: Activity) : Plugin(activity) {

    // Credential metadata plus the live VPN state.
    @Command
    fun state(invoke: Invoke) {
        // VpnState fields are read one by one after credentialState has released the LinkStore
        // lock. inMs carries reconnectInMs under a shorter key.
        val s = credentialState()
        s.put("running", VpnState.running)
        s.put("status", VpnState.status)
        s.put("error", VpnState.error)
        s.put("inMs", VpnState.reconnectInMs)
        s.put("bytesUp", VpnState.bytesUp)
        s.put("bytesDown", VpnState.bytesDown)
        s.put("streams", VpnState.streams)
        s.put("dnsQueries", VpnState.dnsQueries)
        s.put("dropped", VpnState.dropped)
        invoke.resolve(s)
    }

    // Reads credential metadata while holding the LinkStore lock.
    private fun credentialState(): JSObject = synchronized(LinkStore) {
        // status and hasPendingEnrollment are read under one lock so they describe the same stored
        // state.
        LinkStore.status(activity).run {
            JSObject()
                .put("hasProfile", hasProfile)
                .put("hasPendingEnrollment", LinkStore.hasPendingEnrollment(activity))
                .put("exitAddress", exitAddress)
                .put("profilesError", error)
                .put("profilesNotice", notice)
        }
    }

    @Command
    fun hasSetup(invoke: Invoke) = invoke.resolve(credentialState())

    /**
     * A ProfileError shows its own message and falls back only when that message is null. Any
     * other exception, such as an IOException, always shows the fallback text.
     */
    private fun reject(invoke: Invoke, e: Exception, fallback: String) {
        invoke.reject(
            if (e is LinkStore.ProfileError) e.message ?: fallback else fallback,
        )
    }

    /**
     * The view is turned into a string and parsed back into a JSObject. A parse failure is not a
     * ProfileError, so callers report their fallback text.
     */
    private fun profilesJson() = JSObject(LinkStore.view(activity).toString())

    @Command
    fun listProfiles(invoke: Invoke) {
        try { invoke.resolve(profilesJson()) } catch (e: Exception) {
            reject(invoke, e, "Could not read the saved connections.")
        }
    }

    @Command
    fun selectProfile(invoke: Invoke) {
        try {
            // Resolving with the updated list lets the UI refresh without a second call. Remove
            // and rename follow the same pattern.
            LinkStore.select(activity, invoke.parseArgs(ProfileIdArgs::class.java).id)
            invoke.resolve(profilesJson())
        } catch (e: Exception) {
            reject(invoke, e, "Could not switch connections.")
        }
    }

    @Command
    fun removeProfile(invoke: Invoke) {
        try {
            LinkStore.remove(activity, invoke.parseArgs(ProfileIdArgs::class.java).id)
            invoke.resolve(profilesJson())
        } catch (e: Exception) {
            reject(invoke, e, "Could not remove the connection.")
        }
    }

    @Command
    fun renameProfile(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(RenameArgs::class.java)
            LinkStore.rename(activity, args.id, args.name)
            invoke.resolve(profilesJson())
        } catch (e: Exception) {
            reject(invoke, e, "Could not rename the connection.")
        }
    }

    // Consumes the one-time retired-link notice.
    @Command
    fun retiredLinkNotice(invoke: Invoke) =
        invoke.resolve(JSObject().put("retired", LinkStore.takeRetiredNotice(activity)))

    @Command
    fun beginEnrollment(invoke: Invoke) {
        // Every failure here, a ProfileError included, becomes the same fixed message; the reject
        // helper is not used.
        val request = try {
            LinkStore.beginEnrollment(activity, invoke.parseArgs(EnrollmentArgs::class.java).signer)
        } catch (_: Exception) {
            return invoke.reject("Could not begin Wyvern enrollment.")
        }
        invoke.resolve(JSObject().put("request", request))
    }

    @Command
    fun saveProfile(invoke: Invoke) {
        try {
            LinkStore.saveProfile(activity, invoke.parseArgs(ProfileArgs::class.java).profile)
        } catch (e: Exception) {
            // The return keeps invoke.resolve() from running after a rejection.
            return reject(invoke, e, "Could not import the Wyvern v5 profile.")
        }
        invoke.resolve()
    }

    @Command
    fun openUrl(invoke: Invoke) {
        val url = invoke.parseArgs(UrlArgs::class.java).url
        if (!url.startsWith("https://")) return invoke.reject("Only https addresses are opened.")
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            invoke.resolve()
        } catch (_: ActivityNotFoundException) {
            invoke.reject("No app can open this address.")
        }
    }

    // Cancels a pending enrollment, or forgets the saved setup while disconnected.
    // Without `all`, saved connections must be removed one by one.
    @Command
    fun forgetSetup(invoke: Invoke) {
        // Missing or unparseable arguments count as all = false.
        val all = runCatching {
            invoke.parseArgs(ForgetArgs::class.java).all
        }.getOrDefault(false)
        try {
            synchronized(LinkStore) {
                // Worked cases: all=false with a pending enrollment cancels only the enrollment.
                // all=true, or no saved connections, forgets everything. all=false with no pending
                // enrollment and two saved connections throws "Remove connections one by one".
                when {
                    !all && LinkStore.hasPendingEnrollment(activity) ->
                        LinkStore.cancelEnrollment(activity)
                    all || !LinkStore.hasSavedConnections(activity) -> {
                        // The running check happens inside the lock, but VpnState is not guarded
                        // by it.
                        if (VpnState.running) {
                            throw LinkStore.ProfileError(
                                "Disconnect before removing the saved connections.",
                            )
                        }
                        LinkStore.forget(activity)
                    }
                    else -> throw LinkStore.ProfileError("Remove connections one by one.")
                }
            }
            invoke.resolve()
        } catch (e: Exception) {
            reject(invoke, e, "Could not forget the Wyvern VPN setup.")
        }
    }

    @Command
    fun connect(invoke: Invoke) {
        // Unlike credentialState, this status read does not take the LinkStore lock.
        val status = LinkStore.status(activity)
        // An error takes precedence over a notice, and either one blocks connecting with its own
        // text.
        status.error?.let { return invoke.reject(it) }
        status.notice?.let { return invoke.reject(it) }
        // Without a profile, a pending enrollment gets a specific hint; otherwise the failure is
        // also written as a service diagnostic.
        if (!LinkStore.has(activity)) {
            if (LinkStore.hasPendingEnrollment(activity)) {
                return invoke.reject("Import the sealed enrollment response before connecting.")
            }
            WyvernVpnService.diagnostic(activity, "Connect failed: no profile stored")
            return invoke.reject("No profile stored")
        }
        // The notification request is fired before VPN consent, and its outcome is neither awaited
        // nor checked.
        askNotifications()
        // prepare returns null when consent has already been given; otherwise it returns the
        // intent for the system consent dialog.
        val prep = VpnService.prepare(activity)
        if (prep == null) {
            startVpn(); invoke.resolve(JSObject().put("denied", false))
        } else {
            // "vpnPrepared" must match the name of the @ActivityCallback method below, so renaming
            // one means renaming the other.
            startActivityForResult(invoke, prep, "vpnPrepared")
        }
    }

    @ActivityCallback
    fun vpnPrepared(invoke: Invoke, result: ActivityResult) {
        // A refusal resolves with denied=true instead of rejecting, so the UI can tell a user
        // refusal from an error.
        if (result.resultCode == Activity.RESULT_OK) {
            startVpn(); invoke.resolve(JSObject().put("denied", false))
        } else {
            WyvernVpnService.diagnostic(activity, "VPN permission was not granted")
            invoke.resolve(JSObject().put("denied", true))
        }
    }

    @Command
    fun disconnect(invoke: Invoke) {
        // This resolves as soon as the intent is sent, without waiting for the service to stop.
        activity.startService(WyvernVpnService.intent(activity, WyvernVpnService.ACTION_DISCONNECT))
        invoke.resolve()
    }

    // Opens the system VPN list; the result of the visit is not observed.
    @Command
    fun openVpnSettings(invoke: Invoke) {
        activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
        invoke.resolve()
    }

    // One native call for the diagnostics panel: the session-record path and the
    // core's live state.
    @Command
    fun diagnosticInput(invoke: Invoke) =
        invoke.resolve(
            JSObject()
                .put("path", WyvernVpnService.testLogFile(activity).path)
                .put("status", VpnState.status)
                .put("detail", VpnState.error)
                .put("bytesUp", VpnState.bytesUp)
                .put("bytesDown", VpnState.bytesDown),
        )

    // Clipboard is UI work: run it on the activity (UI) thread. A ClipboardManager
    // failure rejects instead of resolving.
    @Command
    fun copyConnectionLog(invoke: Invoke) {
        // Arguments are parsed on the calling thread, and a parse failure throws before any
        // UI-thread work is posted.
        val text = invoke.parseArgs(ClipboardArgs::class.java).text
        activity.runOnUiThread {
            try {
                activity.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("Wyvern connection log", text))
                invoke.resolve()
            } catch (e: RuntimeException) {
                invoke.reject("Could not copy the connection log: ${e.message}")
            }
        }
    }

    // Deletes the session-record file; no confirmation is asked here.
    @Command
    fun clearTestLog(invoke: Invoke) {
        try {
            // deleteIfExists treats an already absent file as success.
            java.nio.file.Files.deleteIfExists(WyvernVpnService.testLogFile(activity).toPath())
            invoke.resolve()
        } catch (e: java.io.IOException) {
            invoke.reject("Could not clear session records: ${e.message}")
        }
    }

    // Shares the supplied test log text as a CSV or JSON attachment, replacing
    // any earlier export files.
    @Command
    fun exportTestLog(invoke: Invoke) {
        val args = invoke.parseArgs(ExportArgs::class.java)
        // Any format other than exactly "csv" produces JSON; "CSV" or "xml" both yield a .json
        // file.
        val csv = args.format == "csv"
        val dir = File(activity.cacheDir, "export").apply { mkdirs() }
        // Only the newest export is kept in the cache directory. listFiles returns null if the
        // directory could not be created, and the loop is then skipped.
        dir.listFiles()?.forEach { it.delete() }
        // Locale.US keeps the digits ASCII whatever the device locale.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val file = File(dir, "wyvern-test-log-$stamp.${if (csv) "csv" else "json"}")
        file.writeText(args.text)
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the export directory.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.export", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(if (csv) "text/csv" else "application/json")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, "Wyvern test log")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The command resolves once the chooser launches; whether anything was actually shared is
        // never known here.
        activity.startActivity(Intent.createChooser(send, "Export test log"))
        invoke.resolve()
    }

    private fun startVpn() {
        activity.startService(WyvernVpnService.intent(activity, WyvernVpnService.ACTION_CONNECT))
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions skip the
     * request. Its result is not handled in this class.
     */
    private fun askNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                7001,
            )
        }
    }
}
