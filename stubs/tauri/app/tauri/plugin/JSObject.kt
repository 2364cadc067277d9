/*
 * Stand-in for Tauri's JSObject (Tauri's Android library is not served by any registry): a JSON
 * object whose put calls chain.
 */
package app.tauri.plugin

import org.json.JSONObject

class JSObject : JSONObject {
  constructor() : super()
  constructor(json: String) : super(json)

  override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
  override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
  override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}
