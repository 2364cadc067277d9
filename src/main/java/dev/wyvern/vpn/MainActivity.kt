/*
 * Turns on edge-to-edge drawing, then pads the root content view by the combined system-bar and
 * keyboard insets so web content never sits beneath either.
 */
package dev.wyvern.vpn

import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/// Keeps the webview clear of the system bars and the IME.
class MainActivity : TauriActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val content = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.ime()
            )
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            // Returning CONSUMED stops these insets reaching child views, so the padding is
            // applied once here and not again lower in the tree.
            WindowInsetsCompat.CONSUMED
        }
    }
}
