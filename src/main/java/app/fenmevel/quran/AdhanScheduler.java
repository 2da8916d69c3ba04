/*
 * Turns the stored prayer times into one-shot wake-up alarms that start AdhanService, and records
 * the earliest one. scheduleAll first clears every earlier alarm. If the adhan is enabled, it then
 * sets one alarm per readable "HH:mm" entry under request codes 0, 1, 2…, writes adhanNextAt and
 * adhanNextLabel, and starts or stops the keep-alive service. cancelAlarms relies on those codes
 * being contiguous, because it walks up from 0 and stops at the first code with no pending intent.
 * Both paths build the intent through alarm, and intent matching ignores extras, so a lookup with
 * a null label still finds the alarms.
 */
package app.fenmevel.quran;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * يضبط منبّهاً لكل صلاة في adhanTimes عند موعدها القادم، فيبدأ AdhanService بالأذان، ويُبقي خدمة
 * الحماية تعمل إن طُلبت.
 */
final class AdhanScheduler {
  private AdhanScheduler() {}

  static void scheduleAll(Context ctx) {
    SharedPreferences p = ctx.getSharedPreferences(IslamicPlugin.PREFS, Context.MODE_PRIVATE);
    // Cancelling before the settings are read means a disabled adhan or a shorter list leaves no
    // stale alarm behind.
    cancelAlarms(ctx);
    boolean enabled = p.getBoolean("adhanEnabled", false);
    long nextAt = 0;
    String nextLabel = "";
    if (enabled) {
      AlarmManager am = ctx.getSystemService(AlarmManager.class);
      boolean exact = canScheduleExact(ctx);
      JSONArray times;
      // Unparseable JSON counts as an empty list, so the method still clears the alarms, records
      // zero and settles the keep-alive service.
      try { times = new JSONArray(p.getString("adhanTimes", "[]")); }
      catch (Exception e) { times = new JSONArray(); }
      long now = System.currentTimeMillis();
      // Request codes run 0, 1, 2… over the alarms actually set, so cancelAlarms finds them all.
      int code = 0;
      for (int i = 0; i < times.length(); i++) {
        JSONObject t = times.optJSONObject(i);
        long at = t == null ? -1 : nextOccurrence(t.optString("time"), now);
        // -1 marks a non-object entry or an unreadable time; such entries take no request code, so
        // the codes stay contiguous.
        if (at < 0) continue;
        String label = t.optString("label");
        PendingIntent pi = alarm(ctx, code++, label, PendingIntent.FLAG_UPDATE_CURRENT);
        // Without exact-alarm permission the inexact call is used, and the system may shift when
        // it rings.
        if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        // nextAt stays 0 when no alarm was set, and 0 with an empty label is what gets stored.
        if (nextAt == 0 || at < nextAt) { nextAt = at; nextLabel = label; }
      }
    }
    p.edit().putLong("adhanNextAt", nextAt).putString("adhanNextLabel", nextLabel).apply();
    Intent keepAlive = new Intent(ctx, AdhanKeepAliveService.class);
    if (enabled && p.getBoolean("adhanKeepAlive", false)) {
      ContextCompat.startForegroundService(ctx, keepAlive);
    } else {
      ctx.stopService(keepAlive);
    }
  }

  static void cancelAll(Context ctx) {
    cancelAlarms(ctx);
    ctx.stopService(new Intent(ctx, AdhanKeepAliveService.class));
  }

  static boolean canScheduleExact(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    return am != null && am.canScheduleExactAlarms();
  }

  private static void cancelAlarms(Context ctx) {
    AlarmManager am = ctx.getSystemService(AlarmManager.class);
    for (int code = 0; ; code++) {
      PendingIntent pi = alarm(ctx, code, null, PendingIntent.FLAG_NO_CREATE);
      if (pi == null) return;
      am.cancel(pi);
      pi.cancel();
    }
  }

  private static PendingIntent alarm(Context ctx, int code, String label, int flags) {
    Intent i = new Intent(ctx, AdhanService.class);
    if (label != null) i.putExtra("label", label);
    // Recent Android versions require a mutability flag; adding it here covers both the set call
    // and the lookup call.
    flags |= PendingIntent.FLAG_IMMUTABLE;
    // From Android O a service started from the background must go foreground, so the alarm
    // carries a foreground-service intent.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? PendingIntent.getForegroundService(ctx, code, i, flags)
      : PendingIntent.getService(ctx, code, i, flags);
  }

  /** "HH:mm" today if still ahead of now, else tomorrow; -1 when it can't be read. */
  private static long nextOccurrence(String hhmm, long now) {
    try {
      String[] hm = hhmm.split(":");
      int h = Integer.parseInt(hm[0].trim()), m = Integer.parseInt(hm[1].trim());
      // Examples: "25:61" fails the range check and "12:30:00" fails the length check, both giving
      // -1; "12" throws on hm[1] and ends in the catch.
      if (hm.length != 2 || h < 0 || h > 23 || m < 0 || m > 59) return -1;
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(now);
      c.set(Calendar.HOUR_OF_DAY, h);
      c.set(Calendar.MINUTE, m);
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      // Worked case: at 13:00, "12:30" lands today at 12:30, which is not after now, so it moves
      // to 12:30 tomorrow; a time exactly equal to now also moves a day.
      if (c.getTimeInMillis() <= now) c.add(Calendar.DAY_OF_MONTH, 1);
      return c.getTimeInMillis();
    } catch (Exception e) {
      return -1;
    }
  }
}
