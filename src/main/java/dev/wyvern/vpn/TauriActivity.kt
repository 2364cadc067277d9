/*
 * Forwards activity lifecycle callbacks (create, new intent, restart, destroy, configuration
 * change) to the shared PluginManager, each only after the base class has handled it. Subclasses
 * inherit this forwarding, and back navigation is left unhandled.
 */
package dev.wyvern.vpn

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

import app.tauri.plugin.PluginManager

abstract class TauriActivity : WryActivity() {
  override val handleBackNavigation: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    pluginManager.onActivityCreate(this)
  }

  /**
   * Returns the PluginManager singleton on every access, so all activities share one instance.
   */
  public val pluginManager: PluginManager
    get() = PluginManager

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    pluginManager.onNewIntent(intent)
  }

  override fun onRestart() {
    super.onRestart()
    pluginManager.onRestart(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    pluginManager.onDestroy(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    pluginManager.onConfigurationChanged(newConfig)
  }
}
