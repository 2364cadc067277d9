/*
 * Overrides the Application's earliest startup hook.
 */
package dev.wyvern.vpn

import android.app.Application
import android.content.Context

// Disables core dumps once per process, before anything else runs in it;
// startup fails if that cannot be done.
class WyvernApplication : Application() {
  override fun attachBaseContext(base: Context) {
    // check throws IllegalStateException on false, which aborts process start before the base
    // context is attached.
    check(WyvernCore.disableCoreDumps()) { "Could not disable kernel core files" }
    super.attachBaseContext(base)
  }
}
