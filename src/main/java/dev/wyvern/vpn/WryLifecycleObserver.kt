/*
 * A singleton lifecycle observer that calls into Rust at every lifecycle step except destroy,
 * always after the default handler.
 */
package dev.wyvern.vpn

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

object WryLifecycleObserver : DefaultLifecycleObserver {
  override fun onCreate(owner: LifecycleOwner) {
    super.onCreate(owner)
    // On creation, create is called first and then wryCreate, in that order.
    Rust.create()
    Rust.wryCreate()
  }

  override fun onDestroy(owner: LifecycleOwner) {
    super.onDestroy(owner)
  }

  override fun onStart(owner: LifecycleOwner) {
    super.onStart(owner)
    Rust.start()
  }

  override fun onResume(owner: LifecycleOwner) {
    super.onResume(owner)
    Rust.resume()
  }

  override fun onPause(owner: LifecycleOwner) {
    super.onPause(owner)
    Rust.pause()
  }

  override fun onStop(owner: LifecycleOwner) {
    super.onStop(owner)
    Rust.stop()
  }
}
