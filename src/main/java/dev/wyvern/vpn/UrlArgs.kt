/*
 * Tauri command argument holding a single url, empty by default.
 */
package dev.wyvern.vpn

import app.tauri.annotation.InvokeArg

@InvokeArg
class UrlArgs {
  var url: String = ""
}
