/*
 * Remembers the address of the page that is loading or shown, so the Ipc bridge can hand it to
 * Rust from the bridge's own thread.
 */
package dev.wyvern.vpn

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

class RustWebViewClient : WebViewClient() {
  @Volatile private var currentUrl = ""

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    currentUrl = url
    super.onPageStarted(view, url, favicon)
  }

  fun getCurrentUrl(): String = currentUrl
}
