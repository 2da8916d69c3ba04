/*
 * Foreground service that rings one adhan. It looks up the chosen muezzin and posts a
 * high-priority alarm notification whose full-screen intent opens AdhanActivity with the label and
 * the muezzin name. It then plays the downloaded file or the device alarm sound and re-arms the
 * alarms through AdhanScheduler. The static current field lets AdhanActivity reach the playing
 * instance through stopCurrent and muteCurrent. The service ends when the sound completes, on a
 * playback error, or on stop.
 */
package app.fenmevel.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * خدمة أمامية ترفع الأذان بصوت المؤذن المختار (أو منبّه الجهاز إن لم يُنزَّل) وتعرض AdhanActivity
 * بإشعار ملء الشاشة، ثم تضبط أذان اليوم التالي.
 */
public class AdhanService extends Service {
  private static final String CHANNEL = "adhan_call";
  private static final int NOTIF_ID = 4301;

  /** The service whose adhan is playing, for AdhanActivity's stop and mute. */
  private static AdhanService current;
  /**
   * Owned by this instance; null whenever nothing plays, and release is where it is cleared.
   */
  private MediaPlayer player;

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    current = this;
    String label = intent != null ? intent.getStringExtra("label") : null;
    String id = getSharedPreferences(IslamicPlugin.PREFS, MODE_PRIVATE).getString("muezzin", "azan1");
    String name = null;
    // An id missing from the registry leaves name null, so the screen receives a null muezzin
    // extra.
    for (String[] entry : AdhanAudio.REGISTRY) if (entry[0].equals(id)) name = entry[1];

    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel is created once and reused after that; channels do not exist before Android O.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(new NotificationChannel(CHANNEL, "الأذان",
        NotificationManager.IMPORTANCE_HIGH));
    }
    Intent screen = new Intent(this, AdhanActivity.class)
      .putExtra("label", label)
      .putExtra("muezzin", name)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_UPDATE_CURRENT replaces the extras of an earlier screen intent with this prayer's label
    // and muezzin.
    PendingIntent screenPi = PendingIntent.getActivity(this, 5, screen,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification n = new NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()))
      .setContentTitle("حان الآن وقت صلاة " + (label == null || label.isEmpty() ? "الصلاة" : label))
      .setContentText("إيقاف الأذان")
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setContentIntent(screenPi)
      .setFullScreenIntent(screenPi, true)
      .setOngoing(true)
      .build();
    // A service started through startForegroundService must call startForeground promptly, so this
    // runs before the slower audio preparation.
    startForeground(NOTIF_ID, n);

    // A second start while an adhan plays drops the old player first, so two sounds never overlap.
    release();
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
      // isReady only checks for a non-empty file, which ensure renames into place only after a
      // complete download.
      if (AdhanAudio.isReady(this, id)) {
        player.setDataSource(AdhanAudio.file(this, id).getPath());
      } else {
        player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
      }
      // When the sound ends, the service stops itself, and onDestroy then releases the player.
      player.setOnCompletionListener(mp -> stopSelf());
      player.prepare();
      player.start();
    } catch (Exception e) {
      release();
      stopSelf();
    }
    // The alarm that started this one has fired: set the next day's adhan.
    AdhanScheduler.scheduleAll(this);
    // NOT_STICKY means an adhan killed by the system is not restarted later.
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    release();
    // Only the instance that is current clears the field, so a newer instance stays reachable.
    if (current == this) current = null;
    super.onDestroy();
  }

  private void release() {
    if (player != null) {
      try { player.stop(); } catch (Exception ignored) {}
      player.release();
      player = null;
    }
  }

  /** Stops the adhan and this service; does nothing when no adhan runs. */
  static void stopCurrent() {
    AdhanService s = current;
    if (s == null) return;
    s.release();
    s.stopSelf();
  }

  /** Silences the adhan and leaves the service and the screen. */
  static void muteCurrent() {
    AdhanService s = current;
    if (s != null && s.player != null) s.player.setVolume(0f, 0f);
  }
}
