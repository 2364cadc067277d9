/*
 * A singleton lifecycle observer that passes resume, pause and stop on to PluginManager. Create,
 * start and destroy only run the default behaviour.
 */
package dev.wyvern.vpn

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import app.tauri.plugin.PluginManager

object TauriLifecycleObserver : DefaultLifecycleObserver {
  override fun onCreate(owner: LifecycleOwner) {
    super.onCreate(owner)
  }

  override fun onDestroy(owner: LifecycleOwner) {
    super.onDestroy(owner)
  }

  override fun onStart(owner: LifecycleOwner) {
    super.onStart(owner)
  }

  override fun onResume(owner: LifecycleOwner) {
    super.onResume(owner)
    // Each call reaches PluginManager only after the default handler has run, and the same object
    // serves every owner it is added to.
    PluginManager.onResume()
  }

  override fun onPause(owner: LifecycleOwner) {
    super.onPause(owner)
    PluginManager.onPause()
  }

  override fun onStop(owner: LifecycleOwner) {
    super.onStop(owner)
    PluginManager.onStop()
  }
}
