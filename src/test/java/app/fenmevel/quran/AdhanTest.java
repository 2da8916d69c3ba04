/*
 * Robolectric tests that run AdhanService as Android would, after the plug-in starts it or after
 * an alarm fires. They check the shadow media player, the foreground notification's full-screen
 * intent and the AdhanActivity it opens. Each data source is registered with a duration first, so
 * the shadow player can prepare it and, in the second test, play it to the end.
 */
package app.fenmevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Jobs 14 and 15: the adhan plays, its screen shows, and the screen mutes or stops it. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
  private WebApp app;
  private ShadowMediaPlayer player;

  @Before public void start() {
    app = new WebApp();
    // Every MediaPlayer created from here on reports its shadow, so player ends up holding the one
    // AdhanService built.
    ShadowMediaPlayer.setCreateListener((MediaPlayer p, ShadowMediaPlayer shadow) -> player = shadow);
  }

  private AdhanService run(Intent intent) {
    return Robolectric.buildService(AdhanService.class, intent).create().startCommand(0, 1).get();
  }

  @Test public void testAdhanPlaysTheChosenMuezzinAndItsScreenMutesAndStopsIt() throws Exception {
    File audio = new File(app.activity.getFilesDir(), "adhan/azan2.mp3");
    audio.getParentFile().mkdirs();
    // Three bytes are enough, because isReady only asks for a non-empty file.
    Files.write(audio.toPath(), new byte[] { 1, 2, 3 });
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new MediaInfo(60000, 0));
    app.activity.getSharedPreferences(IslamicPlugin.PREFS, Context.MODE_PRIVATE)
      .edit().putString("muezzin", "azan2").apply();

    // testAdhan starts AdhanService, and the label checked on the screen intent below comes from
    // this call.
    app.call("testAdhan", "{}");
    Intent started = shadowOf(app.activity.getApplication()).getNextStartedService();
    assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
    AdhanService service = run(started);
    // The selected azan2 file is played, not the device alarm.
    assertEquals(State.STARTED, player.getState());
    assertEquals(DataSource.toDataSource(audio.getPath()), player.getDataSource());

    Notification n = shadowOf(service).getLastForegroundNotification();
    Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
    assertEquals("تجربة", screen.getStringExtra("label"));
    assertEquals("أذان المدينة", screen.getStringExtra("muezzin"));
    AdhanActivity activity = Robolectric.buildActivity(AdhanActivity.class, screen).setup().get();
    View root = activity.getWindow().getDecorView();
    assertNotNull(Views.withText(root, "حان الآن وقت صلاة تجربة"));
    assertNotNull(Views.withText(root, "صوت: أذان المدينة"));

    // The screen consumes the volume-down key and mutes: the volume drops to 0 while the player
    // keeps running.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
      new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    assertEquals(0f, player.getLeftVolume(), 0f);
    assertEquals(State.STARTED, player.getState());
    assertNotNull(Views.withText(root, "تم كتم الأذان"));

    // Stop releases the player, which reaches END, stops the service and finishes the screen.
    Views.withText(root, "إيقاف الأذان").performClick();
    assertEquals(State.END, player.getState());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(activity.isFinishing());
  }

  @Test public void thePrayerAlarmPlaysTheDeviceAlarmUntilItEndsAndSetsTheNextDay() throws Exception {
    DataSource alarmSound = DataSource.toDataSource(app.activity,
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
    ShadowMediaPlayer.addMediaInfo(alarmSound, new MediaInfo(30000, 0));
    // No file was downloaded, so the service must fall back to the default alarm sound registered
    // above; the muezzin stays the default azan1.
    app.call("syncAdhan", "{\"enabled\":true,\"times\":\"[{\\\"label\\\":\\\"الظهر\\\",\\\"time\\\":\\\"12:30\\\"}]\"}");
    ShadowAlarmManager alarms = shadowOf(app.activity.getSystemService(AlarmManager.class));
    alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
    // Firing removes the one-shot alarm; running the service then sets tomorrow's alarm, which
    // brings the count back to one.
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    Intent fired = shadowOf(app.activity.getApplication()).getNextStartedService();

    AdhanService service = run(fired);
    assertEquals(State.STARTED, player.getState());
    assertEquals(alarmSound, player.getDataSource());
    Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
    assertEquals("الظهر", screen.getStringExtra("label"));
    assertEquals("أذان مكة", screen.getStringExtra("muezzin"));
    assertEquals(1, alarms.getScheduledAlarms().size());

    // Idling past the 30-second sound completes playback, and the completion listener stops the
    // service.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
