/*
 * Carries the enrollment command's signer string, empty unless the caller supplies it.
 */
package dev.wyvern.vpn

import app.tauri.annotation.InvokeArg

/// Payload for the enrollment command: the signer.
@InvokeArg
class EnrollmentArgs {
    var signer: String = ""
}
