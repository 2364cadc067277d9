/*
 * Fills what Robolectric lacks of a device's ParcelFileDescriptor: detachFd hands out the number
 * of the descriptor's file.
 */
package dev.wyvern.vpn.stubs;

import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunnelDescriptor extends ShadowParcelFileDescriptor {
  @Implementation
  protected int detachFd() {
    return getFd();
  }
}
