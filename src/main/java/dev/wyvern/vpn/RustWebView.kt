/*
 * The app's webview, with scripts enabled so the page can post messages to the Ipc bridge.
 */
package dev.wyvern.vpn

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

@SuppressLint("SetJavaScriptEnabled")
class RustWebView(context: Context) : WebView(context) {
  init {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
  }
}
