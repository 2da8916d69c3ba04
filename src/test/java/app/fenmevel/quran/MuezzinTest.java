/*
 * Robolectric tests of the muezzin list and the muezzin download. They run against a local HTTP
 * server that answers at the host and port of the app's adhan_audio_base_url resource, so
 * AdhanAudio.ensure fetches real bytes. Each request path is looked up under stubs/adhan-audio: a
 * file found there comes back with 200 and its bytes, and anything else comes back with 404 and no
 * body.
 */
package app.fenmevel.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 and 11, against stubs/adhan-audio served at the address of the app's setting. */
@RunWith(RobolectricTestRunner.class)
public class MuezzinTest {
  private static final File AUDIO = new File("stubs/adhan-audio");
  private HttpServer server;
  private WebApp app;
  private SharedPreferences prefs;

  @Before public void serveStubs() throws Exception {
    app = new WebApp();
    Context ctx = app.activity;
    prefs = ctx.getSharedPreferences(IslamicPlugin.PREFS, Context.MODE_PRIVATE);
    URL base = new URL(ctx.getString(
      ctx.getResources().getIdentifier("adhan_audio_base_url", "string", ctx.getPackageName())));
    server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
    server.createContext("/", ex -> {
      File f = new File(AUDIO, ex.getRequestURI().getPath());
      byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
      // A length of -1 tells HttpServer that the response has no body.
      ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? body.length : -1);
      try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    });
    server.start();
  }

  @After public void stopServer() {
    // Stopping with no delay frees the port for the next test's server.
    server.stop(0);
  }

  @Test public void listsEveryMuezzinAndDownloadsAndSelectsOne() throws Exception {
    JSONArray before = app.call("listMuezzins", "{}").getJSONArray("items");
    assertEquals(AdhanAudio.REGISTRY.length, before.length());
    for (int i = 0; i < before.length(); i++) {
      assertEquals(AdhanAudio.REGISTRY[i][0], before.getJSONObject(i).getString("id"));
      assertEquals(AdhanAudio.REGISTRY[i][1], before.getJSONObject(i).getString("name"));
      // A fresh app has no audio files, so no entry is marked downloaded.
      assertFalse(before.getJSONObject(i).getBoolean("downloaded"));
    }

    JSONObject res = app.call("downloadMuezzin", "{\"id\":\"azan2\"}");
    assertTrue(res.getBoolean("ok"));
    assertTrue(res.getBoolean("downloaded"));
    assertEquals("azan2", prefs.getString("muezzin", null));
    // The stored file matches the served stub byte for byte.
    assertArrayEquals(Files.readAllBytes(new File(AUDIO, "azan2.mp3").toPath()),
      Files.readAllBytes(new File(app.activity.getFilesDir(), "adhan/azan2.mp3").toPath()));

    JSONArray after = app.call("listMuezzins", "{}").getJSONArray("items");
    // Only the fetched muezzin turns downloaded; the others stay as they were.
    assertTrue(after.getJSONObject(1).getBoolean("downloaded"));
    assertFalse(after.getJSONObject(0).getBoolean("downloaded"));
  }

  @Test public void aFailedFetchKeepsTheChosenMuezzin() throws Exception {
    // A call with no id succeeds and leaves azan1 selected.
    assertTrue(app.call("downloadMuezzin", "{}").getBoolean("ok"));
    assertEquals("azan1", prefs.getString("muezzin", null));

    // azan9 is not among the stubs, so it cannot be fetched.
    JSONObject res = app.call("downloadMuezzin", "{\"id\":\"azan9\"}");
    assertFalse(res.getBoolean("ok"));
    assertFalse(res.getBoolean("downloaded"));
    assertEquals("azan1", prefs.getString("muezzin", null));
    // The adhan folder still holds a single entry, so the failed fetch left nothing behind.
    assertEquals(1, new File(app.activity.getFilesDir(), "adhan").list().length);
  }
}
