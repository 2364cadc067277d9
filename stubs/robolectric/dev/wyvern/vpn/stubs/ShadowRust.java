/*
 * Stand-in for the app's Rust side, the Tauri runtime (native code that is not built here), as a
 * Robolectric shadow of dev.wyvern.vpn.Rust. It records the lifecycle steps that reach it. For each
 * page message {"cmd":"plugin:<name>|<command>","callback":n,"error":m,"payload":{...}} it runs the
 * command through PluginManager and answers the page through the webview with
 * window["_n"](data) or window["_m"]("message").
 */
package dev.wyvern.vpn.stubs;

import android.webkit.WebView;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import kotlin.Unit;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "dev.wyvern.vpn.Rust", isInAndroidSdk = false)
public class ShadowRust {
  /** The lifecycle steps and page addresses that reached Rust, in order. */
  public static final List<String> calls = new CopyOnWriteArrayList<>();

  @Implementation protected static void create() { calls.add("create"); }
  @Implementation protected static void wryCreate() { calls.add("wryCreate"); }
  @Implementation protected static void start() { calls.add("start"); }
  @Implementation protected static void resume() { calls.add("resume"); }
  @Implementation protected static void pause() { calls.add("pause"); }
  @Implementation protected static void stop() { calls.add("stop"); }

  @Implementation
  protected static void ipc(int id, String url, String message) throws JSONException {
    calls.add("ipc " + url);
    WebView view = PluginManager.INSTANCE.getWebView();
    if (view == null || view.getId() != id) return;
    JSONObject call = new JSONObject(message);
    String cmd = call.getString("cmd");
    long callback = call.getLong("callback");
    long error = call.getLong("error");
    int bar = cmd.indexOf('|');
    if (!cmd.startsWith("plugin:") || bar < 0) {
      answer(view, error, JSONObject.quote("Unknown command " + cmd));
      return;
    }
    JSONObject payload = call.optJSONObject("payload");
    Invoke invoke = new Invoke(cmd.substring(bar + 1),
        new JSObject(payload == null ? "{}" : payload.toString()),
        (data, failure) -> {
          if (failure != null) answer(view, error, JSONObject.quote(failure));
          else answer(view, callback, data == null ? "null" : data.toString());
          return Unit.INSTANCE;
        });
    PluginManager.INSTANCE.runCommand(cmd.substring("plugin:".length(), bar), invoke);
  }

  private static void answer(WebView view, long function, String json) {
    String script = "window[\"_" + function + "\"](" + json + ")";
    view.post(() -> view.evaluateJavascript(script, null));
  }
}
