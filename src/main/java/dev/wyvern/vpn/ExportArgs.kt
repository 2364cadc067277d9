/*
 * Carries export text and its format, which falls back to "json" when unset.
 */
package dev.wyvern.vpn

import app.tauri.annotation.InvokeArg

/// Data for an export: the text to write and its format.
@InvokeArg
class ExportArgs {
    var text: String = ""
    var format: String = "json"
}
