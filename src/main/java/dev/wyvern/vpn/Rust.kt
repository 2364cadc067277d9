/*
 * JNI bindings to the app's Rust side (the Tauri runtime): the activity's lifecycle steps and the
 * messages that the page posts.
 */
package dev.wyvern.vpn

import kotlin.jvm.JvmStatic

object Rust {
  init { System.loadLibrary("wyvern_lib") }

  @JvmStatic external fun create()
  @JvmStatic external fun wryCreate()
  @JvmStatic external fun start()
  @JvmStatic external fun resume()
  @JvmStatic external fun pause()
  @JvmStatic external fun stop()
  @JvmStatic external fun ipc(id: Int, url: String, message: String)
}
