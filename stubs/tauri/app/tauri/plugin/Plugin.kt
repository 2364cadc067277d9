/*
 * Stand-in for Tauri's Plugin base class (Tauri's Android library is not served by any registry):
 * the activity it serves, lifecycle hooks that PluginManager forwards, and activity results that
 * come back to the plugin's @ActivityCallback methods.
 */
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration

abstract class Plugin(private val activity: Activity) {
  open fun onNewIntent(intent: Intent) {}
  open fun onRestart() {}
  open fun onResume() {}
  open fun onPause() {}
  open fun onStop() {}
  open fun onDestroy() {}
  open fun onConfigurationChanged(newConfig: Configuration) {}

  /** Starts the intent; its result reaches the @ActivityCallback method named callbackName. */
  fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) =
    PluginManager.startActivityForResult(this, invoke, intent, callbackName)
}
