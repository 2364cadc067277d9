/*
 * Receives strings posted by webview JavaScript and hands them to Rust with the view's id and
 * current URL; null messages are dropped.
 */
package dev.wyvern.vpn

import android.webkit.JavascriptInterface

/// Bridge that forwards messages posted from the webview to Rust.
class Ipc(val webView: RustWebView, val webViewClient: RustWebViewClient) {
  @JavascriptInterface
  fun postMessage(message: String?) {
    if (message == null) return
    Rust.ipc(webView.id, webViewClient.getCurrentUrl(), message)
  }
}
