/*
 * Declares the native entry points that start and stop the tunnel, report network changes, poll
 * events and plan routes. Two of them are private natives reached only through internal wrappers
 * that take a non-null incoming or signer string.
 */
package dev.wyvern.vpn

import kotlin.jvm.JvmStatic

// JNI bindings to the native wyvern_core library.
object WyvernCore {
    /**
     * The library loads once, on first access to this object, so a missing library fails that
     * first call.
     */
    init { System.loadLibrary("wyvern_core") }

    @JvmStatic external fun start(
        service: Any,
        profile: String,
        tunFd: Int,
        network: String,
        networkKey: String = "",
    ): Int

    @JvmStatic
    private external fun resolveCredentialImportNative(current: String?, incoming: String?): String?
    @JvmStatic external fun profileNetwork(profile: String?): String?
    @JvmStatic external fun networkChanged(network: String, networkKey: String? = "")
    @JvmStatic external fun stop()
    @JvmStatic external fun pollEvent(timeoutMs: Long): String?
    @JvmStatic external fun routePlan(profile: String?, excludeSupported: Boolean): String?
    @JvmStatic external fun disableCoreDumps(): Boolean

    @JvmStatic
    private external fun beginEnrollmentNative(current: String?, signer: String?): Array<String>

    /**
     * A null result is passed straight back to the caller.
     */
    internal fun resolveCredentialImport(current: String?, incoming: String): String? =
        resolveCredentialImportNative(current, incoming)

    internal fun beginEnrollment(current: String?, signer: String): Array<String> =
        beginEnrollmentNative(current, signer)
}
