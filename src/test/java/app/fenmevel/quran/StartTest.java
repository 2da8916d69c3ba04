package app.fenmevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void startsTheBridgeServesTheWebAppAndAnswersItsCalls() throws Exception {
    WebApp app = new WebApp();
    assertNotNull(app.activity.getBridge().getPlugin("Islamic"));

    assertEquals("https://localhost", app.web.getLastLoadedUrl());
    WebResourceResponse page = app.activity.getBridge().getLocalServer()
      .shouldInterceptRequest(get("https://localhost/"));
    // The \A delimiter makes the whole stream a single token, so next() reads the full page.
    String html = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
    assertTrue(html.contains("<title>THE ISLAM</title>"));

    JSONObject caps = app.call("capabilities", "{}");
    assertTrue(caps.getBoolean("repeatAdhkar"));
    assertTrue(caps.getBoolean("overlayPreview"));
    // Exactly two keys, so any extra capability fails the test.
    assertEquals(2, caps.length());
  }

  /**
   * The smallest request the local server needs: a GET on the main frame with no headers and no
   * redirect.
   */
  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
