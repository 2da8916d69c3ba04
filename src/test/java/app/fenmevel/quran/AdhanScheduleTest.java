/*
 * Robolectric tests that call the plug-in's adhan methods through WebApp. They check the outcome
 * in the shadow alarm manager, in the shared preferences, and in the services and activities the
 * application started or stopped. Every prayer time is built relative to the current clock, so the
 * expected today-or-tomorrow choice does not depend on the hour, even around midnight.
 */
package app.fenmevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowService;

/** Jobs 12, 13, 16 and 18: the adhan alarms, their keep-alive, and the exact-alarm screen. */
@RunWith(RobolectricTestRunner.class)
public class AdhanScheduleTest {
  private static final long HOUR = 3600000L;
  private WebApp app;
  private Application context;
  private ShadowAlarmManager alarms;
  private SharedPreferences prefs;

  @Before public void start() {
    // The flag is static, so each test resets it to granted before the app is built.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    app = new WebApp();
    context = app.activity.getApplication();
    alarms = shadowOf(context.getSystemService(AlarmManager.class));
    prefs = context.getSharedPreferences(IslamicPlugin.PREFS, Context.MODE_PRIVATE);
  }

  /** syncAdhan's options with prayers at now + the given minutes, as "HH:mm". */
  private static String sync(boolean keepAlive, int maghribMins, int asrMins) {
    SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
    long now = System.currentTimeMillis();
    // The list holds four entries: two real prayers, an out-of-range "25:61" and a bare number 7,
    // so exactly two alarms should result. The list is passed as a quoted JSON string inside the
    // options, not as an array.
    String times = "[{\"label\":\"العصر\",\"time\":\"" + hhmm.format(new Date(now + asrMins * 60000L))
      + "\"},{\"label\":\"x\",\"time\":\"25:61\"},7,{\"label\":\"المغرب\",\"time\":\""
      + hhmm.format(new Date(now + maghribMins * 60000L)) + "\"}]";
    return "{\"enabled\":true,\"keepAlive\":" + keepAlive + ",\"muezzin\":\"azan1\",\"times\":"
      + JSONObject.quote(times) + "}";
  }

  @Test public void syncSetsAnAlarmForEachPrayerAndRecordsTheNext() throws Exception {
    // Asr two minutes in the past rolls over to tomorrow, while Maghrib two minutes ahead stays
    // today; HH:mm drops the seconds, so Maghrib is under three minutes away.
    JSONObject res = app.call("syncAdhan", sync(false, 2, -2));
    assertTrue(res.getBoolean("exactAlarms"));

    List<ScheduledAlarm> set = alarms.getScheduledAlarms();
    assertEquals(2, set.size());
    long now = System.currentTimeMillis();
    for (ScheduledAlarm a : set) {
      Intent fired = shadowOf(a.operation).getSavedIntent();
      assertTrue(shadowOf(a.operation).isForegroundService());
      assertEquals(AdhanService.class.getName(), fired.getComponent().getClassName());
      assertEquals(AlarmManager.RTC_WAKEUP, a.type);
      // WINDOW_EXACT shows that setExactAndAllowWhileIdle was used.
      assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
      // A time still ahead today rings today; one just passed rings tomorrow.
      if ("المغرب".equals(fired.getStringExtra("label"))) assertTrue(a.triggerAtTime - now < 3 * 60000L);
      else assertTrue(a.triggerAtTime - now > 23 * HOUR);
    }
    // Maghrib is the earlier of the two alarms, so it is recorded as the next prayer.
    assertEquals("المغرب", prefs.getString("adhanNextLabel", null));
    assertTrue(prefs.getLong("adhanNextAt", 0) - now < 3 * 60000L);
    // keepAlive was false, so scheduling stops the keep-alive service instead of starting it.
    assertEquals(AdhanKeepAliveService.class.getName(),
      shadowOf(context).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void keepAliveShowsTheNextPrayerUntilAdhanStops() throws Exception {
    // Asr at +30 minutes comes before Maghrib at +90, so the keep-alive notification must name
    // Asr.
    app.call("syncAdhan", sync(true, 90, 30));
    Intent started = shadowOf(context).getNextStartedService();
    assertEquals(AdhanKeepAliveService.class.getName(), started.getComponent().getClassName());
    AdhanKeepAliveService service = Robolectric.buildService(AdhanKeepAliveService.class, started)
      .create().startCommand(0, 1).get();
    ShadowService shadow = shadowOf(service);
    String text = shadow.getLastForegroundNotification().extras.getString("android.text");
    assertTrue(text, text.startsWith("الصلاة القادمة: العصر — "));

    // stopAdhan must clear the enabled flag, remove every alarm and stop the keep-alive service.
    app.call("stopAdhan", "{}");
    assertFalse(prefs.getBoolean("adhanEnabled", true));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals(AdhanKeepAliveService.class.getName(),
      shadowOf(context).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void withoutExactAlarmsTheSettingsScreenOpens() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertFalse(app.call("ensureExactAlarms", "{}").getBoolean("granted"));
    // Without the permission, the settings screen for this package's exact-alarm permission opens.
    Intent screen = shadowOf(context).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, screen.getAction());
    assertEquals("package:app.fenmevel.quran", screen.getDataString());

    assertFalse(app.call("syncAdhan", sync(false, 2, 5)).getBoolean("exactAlarms"));
    for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
      // Without the permission, scheduleAll falls back to setAndAllowWhileIdle, which the shadow
      // records with a heuristic window; both future prayers still get an alarm.
      assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, a.getWindowLengthMs());
    }
    assertEquals(2, alarms.getScheduledAlarms().size());
  }
}
