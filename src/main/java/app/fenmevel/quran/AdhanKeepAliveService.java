/*
 * A foreground service whose silent, ongoing notification keeps the app process alive. Each start
 * re-reads "adhanEnabled" and "adhanKeepAlive" from IslamicPlugin.PREFS and stops itself unless
 * both are true. Otherwise it creates the notification channel if it is missing, builds the
 * notification text from "adhanNextAt" and "adhanNextLabel", and calls startForeground. Any
 * exception along that path also stops the service, while success returns START_STICKY so the
 * system recreates the service after killing it.
 */
package app.fenmevel.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * خدمة أمامية تعمل عند تفعيل الأذان والحماية معاً لتُبقي عملية التطبيق حيّة.
 * الإشعار صامت ومنخفض الأولوية (لا يزعج) لكنه يُثبت العملية.
 */
public class AdhanKeepAliveService extends Service {
  private static final String CHANNEL = "adhan_guard";
  private static final int NOTIF_ID = 4203;

  /**
   * There is no binding; the service works only through start commands.
   */
  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    SharedPreferences p = getSharedPreferences(IslamicPlugin.PREFS, MODE_PRIVATE);
    // لا معنى للخدمة دون أذان مفعّل + الحماية مفعّلة
    if (!p.getBoolean("adhanEnabled", false) || !p.getBoolean("adhanKeepAlive", false)) {
      // START_NOT_STICKY stops the system from recreating a service that the settings have turned
      // off.
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Notification channels exist from API 26. The channel is created only when absent, so a
      // channel the user has already adjusted keeps its settings.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null
        && nm.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "حماية الأذان",
          NotificationManager.IMPORTANCE_MIN);
        ch.setSound(null, null);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
      }

      // نص الإشعار يعكس الصلاة القادمة إن وُجدت
      long nextAt = p.getLong("adhanNextAt", 0);
      String text;
      // The default of 0, or a time already past, fails this test and gives the generic text.
      if (nextAt > System.currentTimeMillis()) {
        String lbl = p.getString("adhanNextLabel", "");
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
          "hh:mm a", new java.util.Locale("ar"));
        text = "الصلاة القادمة: " + lbl + " — " + sdf.format(new java.util.Date(nextAt));
      } else {
        text = "الأذان مفعّل";
      }

      Intent tap = new Intent(this, MainActivity.class);
      // FLAG_UPDATE_CURRENT refreshes any existing PendingIntent with this request code.
      // FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions require.
      PendingIntent tapPi = PendingIntent.getActivity(this, 3, tap,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      // The small icon is looked up by name from this package's mipmap resources.
      int smallRes = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
      Notification n = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(smallRes)
        .setContentTitle("THE ISLAM")
        .setContentText(text)
        .setContentIntent(tapPi)
        .setOngoing(true).setSilent(true)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build();
      startForeground(NOTIF_ID, n);
    } catch (Exception e) {
      stopSelf();
      return START_NOT_STICKY;
    }
    return START_STICKY;
  }
}
