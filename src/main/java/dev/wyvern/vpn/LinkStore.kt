/*
 * The store of saved connections. Each one keeps the credential text that the core returned for
 * its import, under the id, name and exit address read from that text; one of them may be selected
 * for the tunnel. Beside them it keeps a pending enrollment, the one-time retired-link notice, the
 * route hints that the core saves for each credential, and a per-install secret for Wi-Fi keys.
 * Everything lives in one SharedPreferences file, guarded by this object's monitor.
 */
package dev.wyvern.vpn

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object LinkStore {
    /** A failure whose message is meant for the user. */
    class ProfileError(message: String) : Exception(message)

    class Status(
        val hasProfile: Boolean,
        val exitAddress: String?,
        val error: String?,
        val notice: String?,
    )

    /** Route hints belong to one stored credential, named by its digest. */
    class RouteHintScope(val digest: String)

    class Credential(val value: String, val routeHintScope: RouteHintScope)

    private const val UNREADABLE =
        "The saved connections can't be read. Forget the setup and import your profile again."
    private const val NONE_SELECTED = "Choose one of the saved connections."

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("wyvern_links", Context.MODE_PRIVATE)

    // The saved connections in the order they were first imported.
    private fun links(ctx: Context): List<JSONObject> = try {
        val array = JSONArray(prefs(ctx).getString("links", "[]"))
        (0 until array.length()).map { i ->
            array.getJSONObject(i).also { it.getString("id"); it.getString("credential") }
        }
    } catch (_: JSONException) {
        throw ProfileError(UNREADABLE)
    }

    private fun save(ctx: Context, links: List<JSONObject>): SharedPreferences.Editor =
        prefs(ctx).edit().putString("links", JSONArray(links).toString())

    private fun find(links: List<JSONObject>, id: String): JSONObject =
        links.firstOrNull { it.getString("id") == id }
            ?: throw ProfileError("That connection is not saved.")

    private fun selected(ctx: Context, links: List<JSONObject>): JSONObject? {
        val id = prefs(ctx).getString("selected", null)
        return links.firstOrNull { it.getString("id") == id }
    }

    @Synchronized fun status(ctx: Context): Status = try {
        val links = links(ctx)
        val selected = selected(ctx, links)
        val notice = if (selected == null && links.isNotEmpty()) NONE_SELECTED else null
        Status(selected != null, selected?.optString("exit"), null, notice)
    } catch (e: ProfileError) {
        Status(false, null, e.message, null)
    }

    @Synchronized fun has(ctx: Context): Boolean = status(ctx).hasProfile

    // More than one connection: one alone is the setup, which forgetSetup forgets. Data that can't
    // be read counts too, so that only forgetting everything clears it.
    @Synchronized fun hasSavedConnections(ctx: Context): Boolean =
        try { links(ctx).size > 1 } catch (_: ProfileError) { true }

    @Synchronized fun hasPendingEnrollment(ctx: Context): Boolean =
        prefs(ctx).contains("pending")

    @Synchronized fun view(ctx: Context): JSONObject {
        val links = links(ctx)
        val selected = selected(ctx, links)
        val profiles = JSONArray()
        for (link in links) {
            profiles.put(
                JSONObject()
                    .put("id", link.getString("id"))
                    .put("name", link.optString("name"))
                    .put("exitAddress", link.optString("exit"))
                    .put("selected", link === selected),
            )
        }
        return JSONObject().put("profiles", profiles)
    }

    @Synchronized fun select(ctx: Context, id: String) {
        find(links(ctx), id)
        prefs(ctx).edit().putString("selected", id).commit()
    }

    @Synchronized fun remove(ctx: Context, id: String) {
        val links = links(ctx)
        val link = find(links, id)
        val editor = save(ctx, links - link)
        if (prefs(ctx).getString("selected", null) == id) editor.remove("selected")
        editor.commit()
    }

    @Synchronized fun rename(ctx: Context, id: String, name: String) {
        if (name.isBlank()) throw ProfileError("Give the connection a name.")
        val links = links(ctx)
        find(links, id).put("name", name.trim())
        save(ctx, links).commit()
    }

    /**
     * Imports a profile, or the sealed response to the pending enrollment, through the core, and
     * selects it. A connection with the same id is replaced, and its old link is retired.
     */
    @Synchronized fun saveProfile(ctx: Context, profile: String) {
        val links = links(ctx)
        val value = WyvernCore.resolveCredentialImport(prefs(ctx).getString("pending", null), profile)
            ?: throw ProfileError("This is not a valid Wyvern v5 profile.")
        val credential = JSONObject(value)
        val id = credential.getString("id")
        val link = JSONObject()
            .put("id", id)
            .put("name", credential.optString("name", id))
            .put("exit", credential.optString("exit"))
            .put("credential", value)
            .put("hints", JSONObject())
        val retired = links.any { it.getString("id") == id }
        val kept = links.map { if (it.getString("id") == id) link else it }
        save(ctx, if (retired) kept else kept + link)
            .putString("selected", id)
            .remove("pending")
            .apply { if (retired) putBoolean("retired", true) }
            .commit()
    }

    /** Starts an enrollment with the signer and returns the request to send to it. */
    @Synchronized fun beginEnrollment(ctx: Context, signer: String): String {
        if (signer.isBlank()) throw ProfileError("Name the signer to enroll with.")
        val (request, pending) =
            WyvernCore.beginEnrollment(prefs(ctx).getString("pending", null), signer.trim())
        prefs(ctx).edit().putString("pending", pending).commit()
        return request
    }

    @Synchronized fun cancelEnrollment(ctx: Context) {
        prefs(ctx).edit().remove("pending").commit()
    }

    // Forgets every connection, the enrollment and the hints; the install's secret stays.
    @Synchronized fun forget(ctx: Context) {
        prefs(ctx).edit().remove("links").remove("selected").remove("pending").remove("retired")
            .commit()
    }

    @Synchronized fun takeRetiredNotice(ctx: Context): Boolean {
        val retired = prefs(ctx).getBoolean("retired", false)
        if (retired) prefs(ctx).edit().remove("retired").commit()
        return retired
    }

    /** The selected connection's credential, or null when none can be used. */
    @Synchronized fun loadForTunnel(ctx: Context): Credential? = try {
        selected(ctx, links(ctx))?.getString("credential")?.let {
            Credential(it, RouteHintScope(digest(it)))
        }
    } catch (_: ProfileError) {
        null
    }

    // The connection that still holds the scope's credential; null once it was replaced or removed.
    private fun scoped(links: List<JSONObject>, scope: RouteHintScope): JSONObject? =
        links.firstOrNull { digest(it.getString("credential")) == scope.digest }

    @Synchronized fun v5RouteHint(
        ctx: Context,
        scope: RouteHintScope,
        profileId: String,
        networkKey: String,
    ): Boolean? = try {
        scoped(links(ctx), scope)?.optJSONObject("hints")?.opt("$profileId\n$networkKey") as? Boolean
    } catch (_: ProfileError) {
        null
    }

    @Synchronized fun saveV5RouteHint(
        ctx: Context,
        scope: RouteHintScope,
        profileId: String,
        networkKey: String,
        fallback: Boolean,
    ) {
        val links = try { links(ctx) } catch (_: ProfileError) { return }
        val link = scoped(links, scope) ?: return
        val hints = link.optJSONObject("hints") ?: JSONObject().also { link.put("hints", it) }
        hints.put("$profileId\n$networkKey", fallback)
        save(ctx, links).commit()
    }

    /** A key for a Wi-Fi network that names it without revealing it: HMAC-SHA256, hex. */
    @Synchronized fun wifiKey(ctx: Context, text: String): String {
        val prefs = prefs(ctx)
        val secret = prefs.getString("secret", null) ?: Base64.encodeToString(
            ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP,
        ).also { prefs.edit().putString("secret", it).commit() }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(Base64.decode(secret, Base64.NO_WRAP), "HmacSHA256"))
        return hex(mac.doFinal(text.toByteArray()))
    }

    private fun digest(value: String): String =
        hex(MessageDigest.getInstance("SHA-256").digest(value.toByteArray()))

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
