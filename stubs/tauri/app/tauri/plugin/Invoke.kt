/*
 * Stand-in for Tauri's Invoke (Tauri's Android library is not served by any registry): one call of
 * a plugin command from the page, with its JSON arguments, answered once by resolve or reject.
 */
package app.tauri.plugin

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Invoke(
  val command: String,
  private val args: JSObject,
  private val answer: (data: JSObject?, error: String?) -> Unit,
) {
  fun <T> parseArgs(cls: Class<T>): T = mapper.readValue(args.toString(), cls)

  fun resolve(data: JSObject? = null) = answer(data, null)

  fun reject(message: String?) = answer(null, message ?: "Command $command failed.")

  private companion object {
    val mapper: ObjectMapper =
      ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  }
}
