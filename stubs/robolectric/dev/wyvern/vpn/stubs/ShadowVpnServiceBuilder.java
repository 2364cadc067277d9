/*
 * Fills what Robolectric lacks of a device's VpnService.Builder: the String forms of addAddress,
 * addRoute and addDnsServer go to the InetAddress forms, taking numeric addresses only as Android
 * does, and establish hands out a real descriptor once the app is prepared (null before, as on a
 * device).
 */
package dev.wyvern.vpn.stubs;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  @RealObject private VpnService.Builder builder;

  static InetAddress numeric(String address) {
    boolean ipv4 = address.matches("(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])(\\.(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])){3}");
    try {
      if (ipv4 || address.contains(":")) return InetAddress.getByName(address);
    } catch (UnknownHostException e) {
      // Not a numeric address either.
    }
    throw new IllegalArgumentException("Bad address " + address);
  }

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) {
    return builder.addAddress(numeric(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) {
    return builder.addRoute(numeric(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) {
    return builder.addDnsServer(numeric(address));
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    Context context = RuntimeEnvironment.getApplication();
    if (VpnService.prepare(context) != null) return null;
    return ParcelFileDescriptor.open(new File(context.getCacheDir(), "tun"),
        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
  }
}
