/*
 * Carries the target profile's id, empty when the caller omits it.
 */
package dev.wyvern.vpn

import app.tauri.annotation.InvokeArg

/// The id of the profile a command acts on.
@InvokeArg
class ProfileIdArgs {
    var id: String = ""
}
