/*
 * Runs a foreground service that draws a draggable bubble and a dhikr card over other apps through
 * WindowManager, reading all settings and progress from one SharedPreferences file. A main-thread
 * Handler re-runs update every 30 seconds; update checks the enabled flag, overlay permission,
 * hide-until time, morning/evening windows and repeat interval to decide whether to show, swap or
 * remove the overlays. Item lists are JSON arrays stored under the kind's name, with index and tap
 * progress saved under "idx_" and "taps_" keys per kind so counting resumes later. Tapping the
 * bubble toggles the card, whose buttons count taps, advance items, close or snooze. A "preview"
 * start action shows a sample card for seven seconds.
 */
package app.fenmevel.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adhkar bubble — a native overlay service.
 * When enabled it shows a small floating bubble over other apps during the
 * chosen morning/evening window, or periodically outside it. Tapping the bubble
 * opens a dhikr card with item-by-item tap-to-count buttons. The user can drag
 * the bubble anywhere or hide it for 12 hours.
 */
public class FloatingAdhkarService extends Service {
  private static final String CHANNEL = "float_adhkar";
  private static final int NOTIF_ID = 4101;
  private static final int GOLD = Color.rgb(0xD4, 0xAF, 0x37);
  private static final int GOLD_SOFT = Color.rgb(0xEC, 0xD9, 0xA1);
  private static final int INK = Color.rgb(0xF4, 0xEE, 0xE1);
  private static final int MUTED = Color.rgb(0xA4, 0x9A, 0x84);
  private static final int DARK = Color.rgb(0x15, 0x12, 0x07);

  private SharedPreferences prefs;
  private WindowManager wm;
  private Handler handler;
  private View bubble;
  private TextView bubbleEmoji;
  private TextView bubbleLabel;

  /** Current set being shown: "morning", "evening" or "repeat" (periodic dhikr), or null. */
  private String kind = null;
  /**
   * True while a periodic (repeat) item is on screen; update relies on it to keep the bubble up
   * between repeat times and to reload the routine set when a window opens.
   */
  private boolean showingRepeat = false;
  /** Preview mode: transient on-demand display that does not stop the service. */
  private boolean previewMode = false;
  private View card;
  /**
   * idx points into items and taps counts presses on that item; loadItems and nextItem keep idx
   * inside the list's range.
   */
  private JSONArray items = new JSONArray();
  private int idx = 0;
  private int taps = 0;
  private TextView cardTitle;
  private TextView cardText;
  private TextView cardVirtue;
  private TextView countBtn;
  /** The delayed advance after an item's count is done; the next button cancels it. */
  private final Runnable advance = this::nextItem;

  /**
   * Reschedules itself, so it must be posted only once (onCreate) and removed in onDestroy, or two
   * polling chains would run.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      update();
      handler.postDelayed(this, 30000);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    // wm, prefs and handler are set before tick is posted because update reads all three.
    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    prefs = getSharedPreferences(IslamicPlugin.PREFS, MODE_PRIVATE);
    handler = new Handler(Looper.getMainLooper());
    goForeground();
    handler.post(tick);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Foreground status is re-requested on every start. START_STICKY lets the system recreate the
    // service with a null intent, which falls through to update.
    goForeground();
    if (intent != null && "preview".equals(intent.getAction())) {
      showPreview();
    } else {
      update();
    }
    return START_STICKY;
  }

  /**
   * Shows a dhikr card right now (for the preview button) built from a built-in
   * sample item; removes it after 7s and stops the service unless it is enabled.
   */
  private void showPreview() {
    // Without overlay permission on API 23+ the preview is skipped and previewMode stays false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
    previewMode = true;
    try {
    // Built-in sample dhikr.
    JSONObject demo = new JSONObject();
    demo.put("text",
      "سُبْحَانَ اللهِ وَبِحَمْدِهِ، سُبْحَانَ اللهِ العَظِيم");
    demo.put("virtue",
      "هذه معاينة لشكل الذكر كما سيظهر فوق التطبيقات");
    demo.put("count", 3);
    items = new JSONArray().put(demo);
    } catch (Exception e) { items = new JSONArray(); }
    // Using the repeat kind with showingRepeat set selects the compact card pinned to the top-end
    // corner, which does not need the bubble's position.
    kind = "repeat";
    idx = 0;
    taps = 0;
    showingRepeat = true;
    removeCard();
    // addCard accepts a missing bubble here only because previewMode was set first.
    addCard();
    // After 7 seconds the card is removed. The service stops only if the feature is disabled;
    // otherwise tick keeps running.
    handler.postDelayed(() -> {
      removeCard();
      showingRepeat = false;
      previewMode = false;
      if (!prefs.getBoolean("enabled", false)) stopSelf();
    }, 7000);
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    handler.removeCallbacks(tick);
    removeCard();
    removeBubble();
    super.onDestroy();
  }

  /**
   * The channel is created once on API 26+; low importance plus setSilent keep the persistent
   * notification quiet.
   */
  private void goForeground() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
          NotificationChannel ch = new NotificationChannel(CHANNEL,
              "الأذكار العائمة", NotificationManager.IMPORTANCE_LOW);
          ch.setDescription("إشعار دائم صامت لعمل فقاعة الأذكار فوق التطبيقات");
          nm.createNotificationChannel(ch);
        }
      }
      Intent open = new Intent(this, MainActivity.class);
      // FLAG_IMMUTABLE is set because recent Android versions require PendingIntents to declare
      // mutability.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      PendingIntent pi = PendingIntent.getActivity(this, 0, open, flags);
      // The launcher icon is looked up by name at runtime; getIdentifier returns 0 if it is
      // absent.
      int icon = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
      Notification n = new NotificationCompat.Builder(this, CHANNEL)
          .setSmallIcon(icon)
          .setContentTitle("الأذكار العائمة")
          .setContentText("فقاعة الذكر تعمل في وقتها")
          .setContentIntent(pi)
          .setOngoing(true)
          .setSilent(true)
          .build();
      // Any exception in this method is swallowed, so a failure does not crash onCreate or
      // onStartCommand.
      startForeground(NOTIF_ID, n);
    } catch (Exception ignored) {}
  }

  // ── time window ─────────────────────────────────────────────────
  private static int toMin(String hhmm) {
    // Converts "HH:MM" to minutes since midnight, e.g. "16:30" gives 990; any malformed string
    // gives 0.
    try { String[] p = hhmm.split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }
    catch (Exception e) { return 0; }
  }
  /**
   * Both ends are inclusive and equal ends mean the window is off. From 22:00 (1320) to 04:00
   * (240) wraps: now 60 passes via now <= t, but now 600 fails both tests.
   */
  private static boolean inWindow(int now, String from, String to) {
    int f = toMin(from), t = toMin(to);
    if (f == t) return false;
    if (f < t) return now >= f && now <= t;
    return now >= f || now <= t; // wraps midnight
  }
  private String activeKind() {
    Calendar c = Calendar.getInstance();
    // Minutes since midnight in local time; at 18:00 this is 1080, inside the default evening
    // window 990–1290.
    int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    String mode = prefs.getString("mode", "both");
    // Mode "evening" turns off the morning check and mode "morning" turns off the evening one. If
    // both windows overlap, morning wins.
    boolean mOn = !"evening".equals(mode) && inWindow(now, prefs.getString("morningFrom", "05:00"), prefs.getString("morningTo", "10:00"));
    boolean eOn = !"morning".equals(mode) && inWindow(now, prefs.getString("eveningFrom", "16:30"), prefs.getString("eveningTo", "21:30"));
    if (mOn) return "morning";
    if (eOn) return "evening";
    return null;
  }

  private void update() {
    // Checks run in this order: disabled stops the service (unless a preview is showing); missing
    // permission or an active snooze only removes overlays, so a later tick can restore them.
    if (!prefs.getBoolean("enabled", false)) { if (!previewMode) stopSelf(); return; }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      removeCard();
      removeBubble();
      showingRepeat = false;
      return;
    }
    if (System.currentTimeMillis() < prefs.getLong("hiddenUntil", 0)) {
      removeCard();
      removeBubble();
      showingRepeat = false;
      return;
    }
    String k = activeKind();
    if (k != null) {
      // The user's morning/evening routine: clears zikr mode and uses the real
      // per-kind tap progress.
      if (showingRepeat || !k.equals(kind)) {
        showingRepeat = false;
        kind = k;
        loadItems();
        removeCard();
        if (bubble != null) updateBubbleFace();
      }
      // The bubble is added once and stays for the whole window. The card opens only when the
      // bubble is tapped.
      if (bubble == null) addBubble();
      return;
    }
    // Outside the routine window — run the "فقاعة الذكر" zikr bubble if enabled.
    kind = null;
    // Zero or a negative value turns off the periodic bubble outside the windows.
    int every = prefs.getInt("repeatMins", 0);
    if (every <= 0) {
      if (bubble != null) { removeCard(); removeBubble(); }
      showingRepeat = false;
      return;
    }
    long now = System.currentTimeMillis();
    // nextRepeatAt defaults to 0, so the first check fires at once.
    if (now >= prefs.getLong("nextRepeatAt", 0)) {
      kind = "repeat";
      loadItems();
      int n = items.length();
      // An empty list shows nothing and leaves nextRepeatAt unchanged, so the next tick checks
      // again.
      if (n == 0) { kind = null; return; }
      // Items rotate round-robin: with 5 items and repeatIdx 7, idx becomes 2 and 3 is stored for
      // next time. With every = 30, the next showing is 1,800,000 ms later.
      idx = prefs.getInt("repeatIdx", 0) % n;
      taps = 0;
      prefs.edit()
        .putInt("repeatIdx", (idx + 1) % n)
        .putLong("nextRepeatAt", now + every * 60000L)
        .putInt("idx_repeat", idx)
        .putInt("taps_repeat", 0)
        .apply();
      showingRepeat = true;
      if (bubble == null) addBubble(); else updateBubbleFace();
      // Unlike the routine windows, the repeat card opens by itself along with the bubble.
      if (card == null) addCard(); else refreshCard();
    } else if (showingRepeat && bubble != null) {
      // Visible zikr card/bubble still waiting for user action.
    } else {
      if (bubble != null) { removeCard(); removeBubble(); }
      showingRepeat = false;
    }
  }

  private void loadItems() {
    try {
      // Parse failure or a missing key gives an empty list.
      items = new JSONArray(prefs.getString(kind, "[]"));
    } catch (Exception e) { items = new JSONArray(); }
    idx = prefs.getInt("idx_" + kind, 0);
    taps = prefs.getInt("taps_" + kind, 0);
    // A saved index that no longer fits is reset to 0, e.g. idx 6 after the list shrank to 4
    // items.
    if (idx >= items.length()) idx = 0;
    if (idx < 0) idx = 0;
  }

  private void saveProgress() {
    // Keys are suffixed with the kind, so morning, evening and repeat progress are stored
    // separately; apply writes asynchronously.
    prefs.edit().putInt("idx_" + kind, idx).putInt("taps_" + kind, taps).apply();
  }

  // ── bubble ──────────────────────────────────────────────────────
  private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
  /**
   * Screen size is read on each call, so drag bounds and card placement follow the current
   * orientation.
   */
  private int screenW() { return getResources().getDisplayMetrics().widthPixels; }
  private int screenH() { return getResources().getDisplayMetrics().heightPixels; }

  private WindowManager.LayoutParams overlayParams(int w, int h) {
    // TYPE_APPLICATION_OVERLAY is used on API 26+, TYPE_PHONE below that.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(w, h, type,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT);
    // Top-start gravity makes lp.x and lp.y offsets from the top-left corner (start side).
    lp.gravity = Gravity.TOP | Gravity.START;
    return lp;
  }

  private void addBubble() {
    // The scale enlarges both the circle and its text, e.g. 1.5 gives an 81 dp circle with 33 sp
    // text.
    final float scale = prefs.getFloat("bubbleScale", 1f);
    LinearLayout b = new LinearLayout(this);
    b.setOrientation(LinearLayout.VERTICAL);
    b.setGravity(Gravity.CENTER_HORIZONTAL);

    TextView face = new TextView(this);
    int size = dp(Math.round(54 * scale));
    face.setLayoutParams(new LinearLayout.LayoutParams(size, size));
    face.setGravity(Gravity.CENTER);
    face.setTextSize(22 * scale);
    GradientDrawable bub = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { GOLD_SOFT, GOLD });
    bub.setShape(GradientDrawable.OVAL);
    face.setBackground(bub);
    bubbleEmoji = face;

    TextView lbl = new TextView(this);
    lbl.setTextSize(10);
    lbl.setTextColor(Color.rgb(0xF0, 0xE4, 0xC4));
    lbl.setPadding(dp(6), dp(2), dp(6), dp(2));
    GradientDrawable lbg = new GradientDrawable();
    lbg.setColor(Color.argb(0xCC, 0x15, 0x12, 0x07));
    lbg.setCornerRadius(dp(8));
    lbl.setBackground(lbg);
    LinearLayout.LayoutParams lblLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lblLp.topMargin = dp(3);
    lbl.setLayoutParams(lblLp);
    bubbleLabel = lbl;

    b.addView(face);
    b.addView(lbl);
    updateBubbleFace();

    final WindowManager.LayoutParams lp = overlayParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The saved drag position is used if present; otherwise the bubble starts 80 dp from the right
    // edge at three-fifths of the screen height.
    lp.x = prefs.getInt("bx", screenW() - dp(80));
    lp.y = prefs.getInt("by", screenH() * 3 / 5);

    b.setOnTouchListener(new View.OnTouchListener() {
      float dx, dy;
      int sx, sy;
      boolean moved;
      @Override public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // Raw screen coordinates are used because the view itself moves during the drag.
            dx = e.getRawX(); dy = e.getRawY(); sx = lp.x; sy = lp.y; moved = false;
            return true;
          case MotionEvent.ACTION_MOVE: {
            float mx = e.getRawX() - dx, my = e.getRawY() - dy;
            // Movement under 6 dp is treated as part of a tap, so a slightly shaky press still
            // opens the card.
            if (!moved && Math.hypot(mx, my) < dp(6)) return true;
            moved = true;
            // Clamping keeps the bubble on screen with a margin roughly its own size on the right
            // and bottom.
            lp.x = clamp(sx + (int) mx, dp(4), screenW() - dp(70));
            lp.y = clamp(sy + (int) my, dp(4), screenH() - dp(90));
            try { wm.updateViewLayout(bubble, lp); } catch (Exception ignored) {}
            return true;
          }
          case MotionEvent.ACTION_UP:
            // The position is saved only after a real drag. A tap without movement toggles the
            // card instead.
            if (moved) prefs.edit().putInt("bx", lp.x).putInt("by", lp.y).apply();
            else toggleCard();
            return true;
        }
        return false;
      }
    });
    // bubble is set only after a successful add, so if the add fails it stays null and update
    // retries on the next tick.
    try { wm.addView(b, lp); bubble = b; } catch (Exception ignored) {}
  }

  private String kindLabel() {
    if ("morning".equals(kind)) return "أذكار الصباح";
    if ("evening".equals(kind)) return "أذكار المساء";
    return "ذكر وتسبيح";
  }

  private void updateBubbleFace() {
    // This can be called before addBubble has created the views, hence the null check.
    if (bubbleEmoji == null) return;
    if ("morning".equals(kind)) bubbleEmoji.setText("\u2600\ufe0f");
    else if ("evening".equals(kind)) bubbleEmoji.setText("🌙");
    else bubbleEmoji.setText("📿");
    bubbleLabel.setText(kindLabel());
  }

  private void removeBubble() {
    if (bubble != null) {
      try { wm.removeView(bubble); } catch (Exception ignored) {}
      bubble = null;
    }
  }

  // ── card ────────────────────────────────────────────────────────
  private TextView smallButton(String text, int bg, int color) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(11);
    t.setTextColor(color);
    t.setGravity(Gravity.CENTER);
    t.setPadding(dp(10), dp(6), dp(10), dp(6));
    GradientDrawable d = new GradientDrawable();
    d.setColor(bg);
    d.setCornerRadius(dp(10));
    t.setBackground(d);
    return t;
  }

  private void toggleCard() {
    if (card != null) removeCard(); else addCard();
  }

  private void addCard() {
    // A card needs a bubble (except in preview) and a kind. repeat is read once to choose the
    // compact text and height sizes.
    if ((bubble == null && !previewMode) || kind == null) return;
    boolean repeat = showingRepeat;
    LinearLayout cardLayout = new LinearLayout(this);
    cardLayout.setOrientation(LinearLayout.VERTICAL);
    // Right-to-left direction puts the title first from the right, followed by the buttons.
    cardLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    int pad = dp(12);
    cardLayout.setPadding(pad, dp(10), pad, pad);
    GradientDrawable cb = new GradientDrawable();
    cb.setColor(Color.argb(0xF7, 0x15, 0x12, 0x07));
    cb.setCornerRadius(dp(18));
    cb.setStroke(dp(1), Color.argb(0x55, 0xD4, 0xAF, 0x37));
    cardLayout.setBackground(cb);

    // header
    LinearLayout head = new LinearLayout(this);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);
    cardTitle = new TextView(this);
    cardTitle.setTextSize(12);
    cardTitle.setTextColor(GOLD);
    cardTitle.setTypeface(null, Typeface.BOLD);
    cardTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView snooze = smallButton("إخفاء ١٢ ساعة", Color.argb(0x22, 0xFF, 0xFF, 0xFF), Color.rgb(0xCF, 0xC6, 0xB2));
    TextView closeX = smallButton("✕", Color.argb(0x22, 0xFF, 0xFF, 0xFF), Color.rgb(0xCF, 0xC6, 0xB2));
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sp.setMarginStart(dp(6));
    snooze.setLayoutParams(sp);
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cp.setMarginStart(dp(6));
    closeX.setLayoutParams(cp);
    head.addView(cardTitle);
    head.addView(snooze);
    head.addView(closeX);

    // scrollable dhikr text
    android.widget.ScrollView sc = new android.widget.ScrollView(this);
    cardText = new TextView(this);
    cardText.setTextSize(repeat ? 13 : 15);
    cardText.setTextColor(INK);
    cardText.setLineSpacing(0, 1.6f);
    sc.addView(cardText);
    LinearLayout.LayoutParams scLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(repeat ? 100 : 170));
    scLp.topMargin = dp(8);
    sc.setLayoutParams(scLp);

    cardVirtue = new TextView(this);
    cardVirtue.setTextSize(10);
    cardVirtue.setTextColor(MUTED);
    LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    vp.topMargin = dp(6);
    cardVirtue.setLayoutParams(vp);

    // tap row
    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rp.topMargin = dp(10);
    row.setLayoutParams(rp);
    countBtn = new TextView(this);
    countBtn.setTextSize(12);
    countBtn.setTypeface(null, Typeface.BOLD);
    countBtn.setGravity(Gravity.CENTER);
    countBtn.setPadding(dp(10), dp(9), dp(10), dp(9));
    countBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView nextBtn = smallButton("التالي", Color.argb(0x22, 0xFF, 0xFF, 0xFF), Color.rgb(0xF0, 0xE4, 0xC4));
    LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    np.setMarginStart(dp(8));
    nextBtn.setLayoutParams(np);
    row.addView(countBtn);
    row.addView(nextBtn);

    cardLayout.addView(head);
    cardLayout.addView(sc);
    cardLayout.addView(cardVirtue);
    cardLayout.addView(row);

    snooze.setOnClickListener(v -> {
      // Snooze hides everything for 43,200,000 ms; update keeps the overlays hidden until then
      // while the service keeps running.
      prefs.edit().putLong("hiddenUntil", System.currentTimeMillis() + 12L * 3600000L).apply();
      removeCard();
      removeBubble();
    });
    closeX.setOnClickListener(v -> {
      removeCard();
      // Closing a routine card keeps the bubble. Closing a repeat card also removes the bubble and
      // clears showingRepeat, so update leaves it hidden until nextRepeatAt.
      if (showingRepeat) { removeBubble(); showingRepeat = false; }
    });
    countBtn.setOnClickListener(v -> {
      int target = currentTarget();
      // Taps after the target is reached are ignored.
      if (taps >= target) return;
      taps++;
      // Auto-advance after 700 ms happens only with more than one item; a single item just stays
      // marked done.
      if (taps >= target && items.length() > 1) {
        saveProgress();
        refreshCard();
        handler.postDelayed(advance, 700);
      } else {
        saveProgress();
        refreshCard();
      }
    });
    // Cancelling the pending advance first stops a quick press from skipping two items.
    nextBtn.setOnClickListener(v -> { handler.removeCallbacks(advance); nextItem(); });

    float fontScale = prefs.getFloat("bubbleScale", 1f);
    final WindowManager.LayoutParams clp;
    // The compact card sits 8 dp from the end edge and 72 dp from the top, independent of the
    // bubble.
    if (repeat) {
      int cardW = dp(Math.round(250 * fontScale));
      clp = overlayParams(Math.min(screenW() - dp(16), cardW), ViewGroup.LayoutParams.WRAP_CONTENT);
      clp.gravity = Gravity.TOP | Gravity.END;
      clp.x = dp(8);
      clp.y = dp(72);
    } else {
      int w = dp(Math.round(320 * fontScale));
      int width = Math.min(screenW() - dp(24), w);
      clp = overlayParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
      int bx = prefs.getInt("bx", screenW() - dp(80));
      int by = prefs.getInt("by", screenH() * 3 / 5);
      // Aligns the card's right edge near the bubble's, clamped inside 8 dp margins. Example at
      // density 3 on a 1080 px screen: width 960, default bx 840, x = 840 + 210 − 960 = 90, within
      // 24..96.
      clp.x = clamp(bx + dp(70) - width, dp(8), screenW() - width - dp(8));
      // A bubble in the lower half puts the card 330 dp above it; otherwise the card goes 86 dp
      // below.
      clp.y = by > screenH() / 2 ? Math.max(dp(8), by - dp(330)) : by + dp(86);
    }
    // card is assigned only on success, and refreshCard then fills in the text and button state.
    try { wm.addView(cardLayout, clp); card = cardLayout; refreshCard(); } catch (Exception ignored) {}
  }

  private void nextItem() {
    if (items.length() == 0) return;
    // Wraps to the first item after the last, and resets taps for the new item.
    idx = (idx + 1) % items.length();
    taps = 0;
    saveProgress();
    refreshCard();
  }

  private int currentTarget() {
    JSONObject it = items.optJSONObject(idx);
    // A missing count defaults to 1, and zero or negative counts are raised to 1.
    int c = it == null ? 1 : it.optInt("count", 1);
    return Math.max(1, c);
  }

  private void refreshCard() {
    if (card == null) return;
    int n = items.length();
    // The title shows a one-based position, e.g. idx 2 of 7 items shows 3 and 7.
    cardTitle.setText(kindLabel() + (n > 0 ? " • " + (idx + 1) + " من " + n : ""));
    JSONObject it = n > 0 ? items.optJSONObject(idx) : null;
    // An empty list or a non-object entry disables the count button.
    if (it == null) {
      cardText.setText("لا توجد أذكار في هذا القسم بعد");
      cardVirtue.setVisibility(View.GONE);
      countBtn.setEnabled(false);
      countBtn.setText("—");
      return;
    }
    countBtn.setEnabled(true);
    cardText.setText(it.optString("text", ""));
    String virtue = it.optString("virtue", "");
    if (virtue.isEmpty()) cardVirtue.setVisibility(View.GONE);
    else { cardVirtue.setVisibility(View.VISIBLE); cardVirtue.setText(virtue); }
    int target = currentTarget();
    // Reaching the target switches the button to its done style; below target it shows
    // "taps/target".
    if (taps >= target) {
      countBtn.setText("تم بحمد الله ✓");
      countBtn.setTextColor(Color.rgb(0xA9, 0xE6, 0xCC));
      GradientDrawable d = new GradientDrawable();
      d.setColor(Color.argb(0x33, 0x7F, 0xD1, 0xA8));
      d.setCornerRadius(dp(12));
      countBtn.setBackground(d);
    } else {
      countBtn.setText("سبّحت — " + taps + "/" + target);
      countBtn.setTextColor(DARK);
      GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
          new int[] { GOLD_SOFT, GOLD });
      d.setCornerRadius(dp(12));
      countBtn.setBackground(d);
    }
  }

  private void removeCard() {
    if (card != null) {
      // Removal errors are ignored, and card is cleared either way so it is never removed twice.
      try { wm.removeView(card); } catch (Exception ignored) {}
      card = null;
    }
  }

  private static int clamp(int v, int lo, int hi) {
    // If lo exceeds hi (a very small screen), the result is lo, because max is applied last.
    return Math.max(lo, Math.min(hi, v));
  }
}
