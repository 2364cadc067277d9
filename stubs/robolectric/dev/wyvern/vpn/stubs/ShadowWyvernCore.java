/*
 * Stand-in for the native VPN core (libwyvern_core, a whole tunnel engine that is not rebuilt
 * here), as a Robolectric shadow of dev.wyvern.vpn.WyvernCore. It moves no packets. It reads the
 * Wyvern v5 profile text that the README documents and answers imports, enrollments,
 * profileNetwork and routePlan from it; start, network changes and stop queue the status events
 * that pollEvent hands out, and the route hint for each network is asked of, and saved through,
 * the service's callbacks.
 */
package dev.wyvern.vpn.stubs;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "dev.wyvern.vpn.WyvernCore", isInAndroidSdk = false)
public class ShadowWyvernCore {
  public static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
  /** Set to make disableCoreDumps fail, as a kernel that refuses would. */
  public static volatile boolean coreDumpsRefused;
  private static Object callbacks;
  private static String profileId;

  @Implementation
  protected static boolean disableCoreDumps() {
    return !coreDumpsRefused;
  }

  /** Reads "key = value" lines under the header; null when the header or id or exit is missing. */
  private static JSONObject read(String text, String header) throws JSONException {
    String[] lines = text.trim().split("\\s*\n\\s*");
    if (!lines[0].equals(header)) return null;
    JSONObject fields = new JSONObject();
    for (int i = 1; i < lines.length; i++) {
      int eq = lines[i].indexOf('=');
      if (eq < 0) return null;
      fields.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
    }
    return fields.optString("id").isEmpty() || fields.optString("exit").isEmpty() ? null : fields;
  }

  @Implementation
  protected static String resolveCredentialImportNative(String current, String incoming)
      throws JSONException {
    JSONObject profile = read(incoming, "[Wyvern v5]");
    if (profile == null) {
      // A sealed response is accepted only for the enrollment that is pending.
      profile = read(incoming, "[Wyvern v5 sealed]");
      if (profile == null || current == null) return null;
      JSONObject pending = new JSONObject(current);
      if (!pending.getString("token").equals(profile.remove("enrollment"))) return null;
      profile.put("signer", pending.getString("signer"));
    }
    if (!profile.has("name")) profile.put("name", profile.getString("id"));
    return profile.put("version", 5).toString();
  }

  @Implementation
  protected static String[] beginEnrollmentNative(String current, String signer)
      throws JSONException {
    byte[] bytes = new byte[12];
    new SecureRandom().nextBytes(bytes);
    StringBuilder token = new StringBuilder();
    for (byte b : bytes) token.append(String.format("%02x", b));
    String request = "[Wyvern v5 enrollment]\nsigner = " + signer + "\ntoken = " + token + "\n";
    return new String[] {request, new JSONObject().put("signer", signer).put("token", token).toString()};
  }

  @Implementation
  protected static String profileNetwork(String profile) {
    try {
      JSONObject credential = new JSONObject(profile);
      return new JSONObject()
          .put("deviceIpv4", credential.getString("ipv4"))
          .put("deviceIpv6", credential.getString("ipv6"))
          .put("dns", credential.getString("dns"))
          .toString();
    } catch (JSONException | NullPointerException e) {
      return null;
    }
  }

  private static JSONArray list(String text) {
    JSONArray out = new JSONArray();
    for (String item : text.split(",")) if (!item.isBlank()) out.put(item.trim());
    return out;
  }

  @Implementation
  protected static String routePlan(String profile, boolean excludeSupported) {
    try {
      JSONObject credential = new JSONObject(profile);
      return new JSONObject()
          .put("routes", list(credential.optString("routes", "0.0.0.0/0, ::/0")))
          .put("exclude", list(excludeSupported ? credential.optString("exclude") : ""))
          .put("packetPath", false)
          .toString();
    } catch (JSONException | NullPointerException e) {
      return null;
    }
  }

  private static void status(String status, String error) {
    try {
      JSONObject event = new JSONObject().put("type", "status").put("status", status);
      events.add((error == null ? event : event.put("error", error)).toString());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void diagnostic(String message) {
    events.add("{\"type\":\"diagnostic\",\"message\":" + JSONObject.quote(message) + "}");
  }

  /** Uses the saved route hint for this network, or saves the direct path as the hint. */
  private static void routeHint(String networkKey) throws ReflectiveOperationException {
    if (networkKey == null || networkKey.isEmpty()) return;
    Method ask = callbacks.getClass().getMethod("v5RouteHint", String.class, String.class);
    ask.setAccessible(true);
    int hint = (Integer) ask.invoke(callbacks, profileId, networkKey);
    if (hint < 0) {
      Method save = callbacks.getClass()
          .getMethod("saveV5RouteHint", String.class, String.class, boolean.class);
      save.setAccessible(true);
      save.invoke(callbacks, profileId, networkKey, false);
      diagnostic("route hint saved for " + networkKey + ": direct");
    } else {
      diagnostic("route hint for " + networkKey + ": " + (hint == 1 ? "fallback" : "direct"));
    }
  }

  private static void join(String network, String networkKey) throws ReflectiveOperationException {
    if (network.equals("none")) {
      status("waiting_for_network", null);
      return;
    }
    status("connecting", null);
    routeHint(networkKey);
    status("connected", null);
  }

  /** 0 when started; 2 when the exit address is not host:port, with an error status event. */
  @Implementation
  protected static synchronized int start(
      Object service, String profile, int tunFd, String network, String networkKey)
      throws JSONException, ReflectiveOperationException {
    JSONObject credential = new JSONObject(profile);
    String exit = credential.getString("exit");
    if (!exit.matches(".+:([1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])")) {
      status("error", "The exit address " + exit + " is not host:port.");
      return 2;
    }
    callbacks = service;
    profileId = credential.getString("id");
    join(network, networkKey);
    return 0;
  }

  @Implementation
  protected static synchronized void networkChanged(String network, String networkKey)
      throws ReflectiveOperationException {
    if (callbacks != null) join(network, networkKey);
  }

  @Implementation
  protected static synchronized void stop() {
    callbacks = null;
    status("disconnected", null);
  }

  @Implementation
  protected static String pollEvent(long timeoutMs) throws InterruptedException {
    return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
  }
}
