/*
 * Robolectric tests of the floating adhkar feature. Settings sent through syncFloatingAdhkar,
 * previewFloatingAdhkar and stopFloatingAdhkar are checked in shared preferences and in the
 * services the application started or stopped. FloatingAdhkarService is then run by hand, so its
 * overlay windows can be touched and clicked. Windows are read from the shadow window manager and
 * kept only when they are application overlays. Time windows are built relative to now, so morning
 * or repeat mode is chosen whatever the hour.
 */
package app.fenmevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 6 to 8: the floating adhkar settings, the bubble and its card, the preview, and stopping. */
@RunWith(RobolectricTestRunner.class)
public class FloatingAdhkarTest {
  /**
   * Two morning adhkar, written with escaped quotes because they travel as a JSON string inside
   * the options; the second has no count, and the card counts it out of 1.
   */
  private static final String MORNING = "[{\\\"text\\\":\\\"أصبحنا\\\",\\\"count\\\":2},{\\\"text\\\":\\\"رضيت\\\"}]";
  private WebApp app;
  private ShadowApplication system;
  private SharedPreferences prefs;
  /**
   * Set by runStartedService; views reads this service's window manager, so the service must be
   * run first.
   */
  private FloatingAdhkarService service;

  @Before public void start() {
    // Overlay permission is granted by default, and tests that need it denied switch it off
    // themselves.
    ShadowSettings.setCanDrawOverlays(true);
    app = new WebApp();
    system = shadowOf(app.activity.getApplication());
    prefs = app.activity.getSharedPreferences(IslamicPlugin.PREFS, Context.MODE_PRIVATE);
  }

  private static String at(int minutesFromNow) {
    return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + minutesFromNow * 60000L));
  }

  /** Runs the service that the plug-in started, as Android runs it. */
  private List<View> runStartedService() {
    // Takes the start request off the queue, so each started service can be run once.
    Intent started = system.getNextStartedService();
    assertEquals(FloatingAdhkarService.class.getName(), started.getComponent().getClassName());
    service = Robolectric.buildService(FloatingAdhkarService.class, started).create().startCommand(0, 1).get();
    return views();
  }

  /** The service's overlay windows. */
  private List<View> views() {
    List<View> overlays = new ArrayList<>();
    for (View v : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
      if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
        overlays.add(v);
      }
    }
    return overlays;
  }

  private static void touch(View v, int action, float x, float y) {
    v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
  }

  private static void click(List<View> views, String text) {
    // Clicks inside the first window that holds the text; if no window holds it, the test fails
    // with that text in the message.
    for (View v : views) if (Views.withText(v, text) != null) { Views.withText(v, text).performClick(); return; }
    throw new AssertionError("no " + text);
  }

  private static boolean shows(List<View> views, String text) {
    for (View v : views) if (Views.withText(v, text) != null) return true;
    return false;
  }

  @Test public void syncStoresTheSettingsAndStartsOrStopsTheService() throws Exception {
    // hiddenUntil is an hour ahead, so a later sync can send an earlier value and check which one
    // is kept.
    long hidden = System.currentTimeMillis() + 3600000L;
    JSONObject res = app.call("syncFloatingAdhkar", "{\"enabled\":true,\"bubbleScale\":2.0,\"posRx\":0.5,"
      + "\"posRy\":0.25,\"repeatMins\":10,\"hiddenUntil\":" + hidden + "}");
    assertTrue(res.getBoolean("running"));
    assertEquals(FloatingAdhkarService.class.getName(), system.getNextStartedService().getComponent().getClassName());
    DisplayMetrics dm = app.activity.getResources().getDisplayMetrics();
    // A scale of 2.0 is stored as 1.3, and below 0.1 is stored as 0.6, so the stored scale is kept
    // between those bounds.
    assertEquals(1.3f, prefs.getFloat("bubbleScale", 0), 0f);
    // posRx and posRy are fractions of the screen, and x then moves left by 30 dp; for example, a
    // width of 320 px at density 1 gives 160 - 30 = 130.
    assertEquals((int) (0.5f * dm.widthPixels - 30f * dm.density), prefs.getInt("bx", -1));
    assertEquals((int) (0.25f * dm.heightPixels), prefs.getInt("by", -1));
    long armed = prefs.getLong("nextRepeatAt", 0);
    // The first sync arms the repeat card about 15 seconds out.
    assertTrue(Math.abs(armed - System.currentTimeMillis() - 15000) < 5000);
    assertEquals(hidden, prefs.getLong("hiddenUntil", 0));

    // The pause makes any re-armed nextRepeatAt differ from the stored one, so the equality check
    // below would catch it.
    Thread.sleep(20);
    app.call("syncFloatingAdhkar", "{\"enabled\":true,\"bubbleScale\":0.1,\"repeatMins\":20,\"hiddenUntil\":"
      + (hidden - 1800000L) + "}");
    assertEquals(0.6f, prefs.getFloat("bubbleScale", 0), 0f);
    // A second sync leaves the armed repeat time unchanged.
    assertEquals(armed, prefs.getLong("nextRepeatAt", 0));
    // The earlier hiddenUntil sent here does not replace the later one already stored.
    assertEquals(hidden, prefs.getLong("hiddenUntil", 0));

    ShadowSettings.setCanDrawOverlays(false);
    // When overlay permission is lost, the sync reports the service as not running and stops it.
    assertFalse(app.call("syncFloatingAdhkar", "{\"enabled\":true}").getBoolean("running"));
    assertEquals(FloatingAdhkarService.class.getName(), system.getNextStoppedService().getComponent().getClassName());
  }

  @Test public void theMorningBubbleOpensACardThatCountsAndHides() throws Exception {
    // Morning runs from an hour ago to an hour ahead and evening is 00:00 to 00:00, so the bubble
    // shown is the morning one.
    app.call("syncFloatingAdhkar", "{\"enabled\":true,\"mode\":\"both\",\"morningFrom\":\"" + at(-60)
      + "\",\"morningTo\":\"" + at(60) + "\",\"eveningFrom\":\"00:00\",\"eveningTo\":\"00:00\",\"morning\":\"" + MORNING + "\"}");
    List<View> shown = runStartedService();
    assertEquals(1, shown.size());
    View bubble = shown.get(0);
    assertTrue(shows(shown, "أذكار الصباح"));

    // A down and an up one pixel apart count as a tap, which opens the card as a second window.
    touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
    touch(bubble, MotionEvent.ACTION_UP, 11, 11);
    assertEquals(2, views().size());
    assertTrue(shows(views(), "أذكار الصباح • 1 من 2"));
    assertTrue(shows(views(), "أصبحنا"));
    // The first dhikr needs two taps; after the second the card shows its done text, then 700 ms
    // later moves on, and the new index 1 is saved as idx_morning.
    click(views(), "سبّحت — 0/2");
    click(views(), "سبّحت — 1/2");
    assertTrue(shows(views(), "تم بحمد الله ✓"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    assertTrue(shows(views(), "رضيت"));
    assertTrue(shows(views(), "سبّحت — 0/1"));
    assertEquals(1, prefs.getInt("idx_morning", -1));
    // Next from the last dhikr wraps around to the first.
    click(views(), "التالي");
    assertTrue(shows(views(), "أصبحنا"));
    click(views(), "سبّحت — 0/2");
    click(views(), "سبّحت — 1/2");
    // After the first dhikr is finished and Next is pressed, the card again ends on the second
    // dhikr once 700 ms have passed.
    click(views(), "التالي");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    assertTrue(shows(views(), "رضيت"));

    // Hiding removes every overlay and sets hiddenUntil about 12 hours ahead.
    click(views(), "إخفاء ١٢ ساعة");
    assertTrue(views().isEmpty());
    assertTrue(prefs.getLong("hiddenUntil", 0) - System.currentTimeMillis() > 11 * 3600000L);
  }

  @Test public void aDragMovesTheBubbleWithoutOpeningTheCard() throws Exception {
    app.call("syncFloatingAdhkar", "{\"enabled\":true,\"posRx\":0.5,\"posRy\":0.5,\"morningFrom\":\"" + at(-60)
      + "\",\"morningTo\":\"" + at(60) + "\"}");
    View bubble = runStartedService().get(0);
    int bx = prefs.getInt("bx", 0), by = prefs.getInt("by", 0);
    touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
    // A move of +40, -30 shifts the bubble by the same amount, saves the new position and leaves
    // the card closed.
    touch(bubble, MotionEvent.ACTION_MOVE, 140, 70);
    touch(bubble, MotionEvent.ACTION_UP, 140, 70);
    assertEquals(1, views().size());
    assertEquals(bx + 40, prefs.getInt("bx", 0));
    assertEquals(by - 30, prefs.getInt("by", 0));
    assertEquals(bx + 40, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);
  }

  @Test public void outsideTheWindowsTheRepeatCardComesEveryInterval() throws Exception {
    // Both dhikr windows are 00:00 to 00:00, so only the repeat list applies.
    app.call("syncFloatingAdhkar", "{\"enabled\":true,\"morningFrom\":\"00:00\",\"morningTo\":\"00:00\","
      + "\"eveningFrom\":\"00:00\",\"eveningTo\":\"00:00\",\"repeatMins\":15,"
      + "\"repeat\":\"[{\\\"text\\\":\\\"سبحان الله\\\",\\\"count\\\":3}]\"}");
    // Resetting nextRepeatAt to 0 makes the repeat card due as soon as the service starts.
    prefs.edit().putLong("nextRepeatAt", 0).apply();
    List<View> shown = runStartedService();
    assertEquals(2, shown.size());
    assertTrue(shows(shown, "ذكر وتسبيح • 1 من 1"));
    assertTrue(shows(shown, "سبحان الله"));
    long next = prefs.getLong("nextRepeatAt", 0) - System.currentTimeMillis();
    // Once the card is shown, the next repeat is armed one 15-minute interval later.
    assertTrue(next > 14 * 60000L && next <= 15 * 60000L);

    // The close button removes both windows.
    click(views(), "✕");
    assertTrue(views().isEmpty());

    app.call("syncFloatingAdhkar", "{\"enabled\":false}");
    // With the feature disabled, a restart with a null intent makes the service stop itself.
    service.onStartCommand(null, 0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test public void previewShowsASampleForSevenSecondsAndStopFloatingTurnsItOff() throws Exception {
    ShadowSettings.setCanDrawOverlays(false);
    // Without overlay permission a preview reports not running and starts nothing.
    assertFalse(app.call("previewFloatingAdhkar", "{}").getBoolean("running"));
    assertNull(system.getNextStartedService());

    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(app.call("previewFloatingAdhkar", "{}").getBoolean("running"));
    // The preview start is marked by its action; peek leaves the request queued for
    // runStartedService.
    assertEquals("preview", system.peekNextStartedService().getAction());
    List<View> shown = runStartedService();
    assertEquals(1, shown.size());
    assertTrue(shows(shown, "سبّحت — 0/3"));
    // The preview shows a three-count sample without turning the feature on.
    assertFalse(prefs.getBoolean("enabled", false));
    // Seven seconds later the preview removes its window and stops the service.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertTrue(views().isEmpty());
    assertTrue(shadowOf(service).isStoppedBySelf());

    prefs.edit().putBoolean("enabled", true).apply();
    // stopFloatingAdhkar clears enabled and stops the service.
    app.call("stopFloatingAdhkar", "{}");
    assertFalse(prefs.getBoolean("enabled", true));
    assertEquals(FloatingAdhkarService.class.getName(), system.getNextStoppedService().getComponent().getClassName());
  }
}
