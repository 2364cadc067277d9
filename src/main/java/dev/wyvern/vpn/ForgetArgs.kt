/*
 * Carries one flag for the forget command, false unless set true.
 */
package dev.wyvern.vpn

import app.tauri.annotation.InvokeArg

/// Arguments for the forget command; `all` widens what is forgotten.
@InvokeArg
class ForgetArgs {
    var all: Boolean = false
}
