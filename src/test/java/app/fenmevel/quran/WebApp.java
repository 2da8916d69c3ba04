package app.fenmevel.quran;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web app's part in the tests: starts MainActivity as Android does, posts each call to
 * the "androidBridge" as Capacitor's JavaScript does, and reads the answer that the bridge hands to
 * window.Capacitor.fromNative.
 */
final class WebApp {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final ShadowWebView web;
  private int calls;

  WebApp() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = shadowOf(activity.getBridge().getWebView());
  }

  /** Posts a call as the web app does and returns its callback id. */
  String post(String method, String options) {
    String id = "cb" + ++calls;
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\""
      + id + "\",\"pluginId\":\"Islamic\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    return id;
  }

  /** Waits, running the main thread, until found gives something; fails after 10 s. */
  static <T> T await(String what, Callable<T> found) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      shadowOf(Looper.getMainLooper()).idle();
      T result = found.call();
      if (result != null) return result;
    }
    throw new AssertionError("no " + what);
  }

  /** The answer to call id, as fromNative receives it. */
  JSONObject answer(String id) throws Exception {
    JSONObject msg = await("answer to " + id, () -> {
      String js = web.getLastEvaluatedJavascript();
      return js != null && js.startsWith(FROM_NATIVE) && js.contains("\"callbackId\":\"" + id + "\"")
        ? new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1)) : null;
    });
    return msg.optJSONObject("data") != null ? msg.getJSONObject("data") : new JSONObject();
  }

  JSONObject call(String method, String options) throws Exception {
    return answer(post(method, options));
  }
}
