/*
 * Declares a single string key, visible only inside this module, and the activity that hosts the
 * webview.
 */
package dev.wyvern.vpn

import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity

import app.tauri.plugin.PluginManager

internal const val ACTIVITY_ID_KEY = "__wryActivityId"

/**
 * The activity that hosts the app's webview: it registers the lifecycle observers that reach Rust
 * and PluginManager, shows a RustWebView whose page posts messages through the Ipc bridge, and
 * loads WyvernPlugin into PluginManager, as the app's Rust side does when its webview is created.
 */
abstract class WryActivity : AppCompatActivity() {
  // When true, back steps back through the page history before leaving the activity.
  open val handleBackNavigation: Boolean = true

  lateinit var webView: RustWebView
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    // Wry's observer is added first, so Rust hears each step before PluginManager does.
    lifecycle.addObserver(WryLifecycleObserver)
    lifecycle.addObserver(TauriLifecycleObserver)
    super.onCreate(savedInstanceState)
    val client = RustWebViewClient()
    webView = RustWebView(this).apply {
      id = View.generateViewId()
      webViewClient = client
      addJavascriptInterface(Ipc(this, client), "ipc")
    }
    setContentView(webView)
    PluginManager.load(webView, "wyvern", WyvernPlugin(this))
    if (handleBackNavigation) {
      onBackPressedDispatcher.addCallback(this) {
        if (webView.canGoBack()) webView.goBack() else finish()
      }
    }
    webView.loadUrl(APP_URL)
  }

  companion object {
    const val APP_URL = "https://tauri.localhost/"
  }
}
