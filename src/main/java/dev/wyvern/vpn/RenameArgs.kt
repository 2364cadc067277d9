/*
 * Carries an id and a name for renaming, both empty by default.
 */
package dev.wyvern.vpn

import app.tauri.annotation.InvokeArg

@InvokeArg
class RenameArgs {
    var id: String = ""
    var name: String = ""
}
