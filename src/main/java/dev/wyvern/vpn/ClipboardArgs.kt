/*
 * Carries the clipboard command's text, an empty string unless set.
 */
package dev.wyvern.vpn

import app.tauri.annotation.InvokeArg

/// Arguments for the clipboard command.
@InvokeArg
class ClipboardArgs {
    var text: String = ""
}
