/*
 * Stand-in for Tauri's PluginManager (Tauri's Android library is not served by any registry): it
 * holds the loaded plugins and the webview they serve, runs a plugin's @Command method by name,
 * delivers activity results to @ActivityCallback methods and forwards lifecycle steps to every
 * plugin.
 */
package app.tauri.plugin

import android.content.Intent
import android.content.res.Configuration
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object PluginManager {
  private val plugins = LinkedHashMap<String, Plugin>()
  private var launcher: ActivityResultLauncher<Intent>? = null
  private val waiting = ArrayDeque<Triple<Plugin, Invoke, String>>()

  /** The webview that the loaded plugins serve. */
  var webView: WebView? = null
    private set

  fun load(webView: WebView?, name: String, plugin: Plugin) {
    this.webView = webView
    plugins[name] = plugin
  }

  /** Runs the command on the plugin loaded under that name; every failure rejects the call. */
  fun runCommand(name: String, invoke: Invoke) {
    val plugin = plugins[name] ?: return invoke.reject("Plugin $name is not loaded.")
    val method = plugin.javaClass.methods.firstOrNull {
      it.name == invoke.command && it.isAnnotationPresent(Command::class.java)
    } ?: return invoke.reject("Command ${invoke.command} is not found.")
    call(method, plugin, invoke)
  }

  // Runs the plugin's method; what it throws rejects the call.
  private fun call(method: Method, plugin: Plugin, invoke: Invoke, vararg more: Any) {
    try {
      method.invoke(plugin, invoke, *more)
    } catch (e: InvocationTargetException) {
      invoke.reject(e.targetException.message ?: e.targetException.toString())
    }
  }

  fun startActivityForResult(plugin: Plugin, invoke: Invoke, intent: Intent, callbackName: String) {
    val launcher = launcher ?: return invoke.reject("No activity can start $callbackName.")
    waiting.addLast(Triple(plugin, invoke, callbackName))
    launcher.launch(intent)
  }

  private fun deliver(result: ActivityResult) {
    val (plugin, invoke, name) = waiting.removeFirstOrNull() ?: return
    val method = plugin.javaClass.methods.first {
      it.name == name && it.isAnnotationPresent(ActivityCallback::class.java)
    }
    call(method, plugin, invoke, result)
  }

  fun onActivityCreate(activity: AppCompatActivity) {
    launcher = activity.registerForActivityResult(
      ActivityResultContracts.StartActivityForResult(), ::deliver,
    )
  }

  fun onNewIntent(intent: Intent) = plugins.values.forEach { it.onNewIntent(intent) }

  fun onRestart(activity: AppCompatActivity) = plugins.values.forEach { it.onRestart() }

  fun onResume() = plugins.values.forEach { it.onResume() }

  fun onPause() = plugins.values.forEach { it.onPause() }

  fun onStop() = plugins.values.forEach { it.onStop() }

  fun onDestroy(activity: AppCompatActivity) {
    plugins.values.forEach { it.onDestroy() }
    launcher = null
  }

  fun onConfigurationChanged(newConfig: Configuration) =
    plugins.values.forEach { it.onConfigurationChanged(newConfig) }
}
