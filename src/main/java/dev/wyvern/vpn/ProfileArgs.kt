/*
 * Carries one profile string for a command, empty by default.
 */
package dev.wyvern.vpn

import app.tauri.annotation.InvokeArg

/// Arguments carrying a profile.
@InvokeArg
class ProfileArgs {
    var profile: String = ""
}
