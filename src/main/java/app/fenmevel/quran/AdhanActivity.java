/*
 * Builds a full-screen prayer-time alert entirely in code, with no layout resource, and shows it
 * over the lock screen. It reads the "label" and "muezzin" extras from the launching intent. The
 * stop button calls AdhanService.stopCurrent and then closes the screen. The volume keys go
 * through mute(), which calls AdhanService.muteCurrent and rewrites the sub and hint texts; those
 * two views are kept as fields because onCreate creates them before any key event can arrive.
 */
package app.fenmevel.quran;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * تنبيه ملء الشاشة يُعرض عند وقت الأذان فوق شاشة القفل.
 * يعرض رسالة الأذان وأيقونة واسم المؤذن إن وُجد، وزر «إيقاف الأذان» يوقف الأذان
 * ويغلق هذه الشاشة. أي مفتاح صوت يكتم الأذان دون تغيير صوت الهاتف.
 */
public class AdhanActivity extends Activity {
  private static final int GOLD = Color.rgb(0xD4, 0xAF, 0x37);
  private static final int GOLD_SOFT = Color.rgb(0xEC, 0xD9, 0xA1);
  private static final int INK = Color.rgb(0xF4, 0xEE, 0xE1);
  private static final int MUTED = Color.rgb(0xB0, 0xA5, 0x8A);
  private static final int DARK = Color.rgb(0x15, 0x12, 0x07);

  private TextView sub;
  private TextView hint;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setShowWhenLocked and setTurnScreenOn exist only from API 27. The window flags below are
    // added on every version, so older devices still wake and show over the keyguard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    getWindow().addFlags(
      WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    // The intent or its extras may be missing. A null or empty label falls back to a default word,
    // so the title never ends in a blank.
    String label = getIntent() != null ? getIntent().getStringExtra("label") : null;
    if (label == null || label.isEmpty()) label = "الصلاة";
    String muezzin = getIntent() != null ? getIntent().getStringExtra("muezzin") : null;

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    // Right-to-left is forced regardless of the device locale, because every text here is Arabic.
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    root.setBackgroundColor(DARK);
    root.setPadding(dp(28), dp(32), dp(28), dp(32));

    ImageView icon = new ImageView(this);
    // The icon is resolved by name at runtime from this app's package, not through a compiled R
    // reference.
    icon.setImageResource(getResources().getIdentifier("ic_adhan_mosque", "drawable", getPackageName()));
    LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(84), dp(84));
    icon.setLayoutParams(iconLp);
    root.addView(icon);

    TextView title = new TextView(this);
    title.setText("حان الآن وقت صلاة " + label);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
    title.setTextColor(GOLD);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    tLp.topMargin = dp(18);
    title.setLayoutParams(tLp);
    root.addView(title);

    sub = new TextView(this);
    sub.setText("الأذان يُرفع الآن");
    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    sub.setTextColor(INK);
    sub.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    sLp.topMargin = dp(8);
    sub.setLayoutParams(sLp);
    root.addView(sub);

    // The muezzin line is added only when the extra is non-empty; otherwise the stop button sits
    // directly under sub.
    if (muezzin != null && !muezzin.isEmpty()) {
      TextView mz = new TextView(this);
      mz.setText("صوت: " + muezzin);
      mz.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
      mz.setTextColor(MUTED);
      mz.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams mLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      mLp.topMargin = dp(6);
      mz.setLayoutParams(mLp);
      root.addView(mz);
    }

    TextView stop = new TextView(this);
    stop.setText("إيقاف الأذان");
    stop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    stop.setTypeface(null, android.graphics.Typeface.BOLD);
    stop.setTextColor(DARK);
    stop.setGravity(Gravity.CENTER);
    stop.setPadding(dp(20), dp(16), dp(20), dp(16));
    // The gradient runs from the top-left to the bottom-right across the two gold tones, and
    // corners are rounded to 18dp.
    GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
      new int[]{ GOLD_SOFT, GOLD });
    bg.setCornerRadius(dp(18));
    stop.setBackground(bg);
    LinearLayout.LayoutParams kLp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    kLp.topMargin = dp(26);
    stop.setLayoutParams(kLp);
    stop.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Playback is stopped before finish(), so the sound does not outlive the screen that
        // controls it.
        AdhanService.stopCurrent();
        finish();
      }
    });
    root.addView(stop);

    // Kept as a field so mute() can replace its text after a volume key press.
    hint = new TextView(this);
    hint.setText("أي مفتاح صوت يكتّم الأذان — دون تغيير صوت الهاتف");
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    hint.setTextColor(MUTED);
    hint.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams hLp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    hLp.topMargin = dp(14);
    hint.setLayoutParams(hLp);
    root.addView(hint);

    setContentView(root);
  }

  // مفتاحا رفع وخفض الصوت يكتمان الأذان ويُستهلكان، فلا يتغير صوت الهاتف.
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
      || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      mute();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The key release is also consumed so the system never sees half of the press and never changes
   * the phone volume. Muting happens only on key down; auto-repeat while a key is held just calls
   * mute() again, which sets the same texts.
   */
  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
      || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  // يكتم صوت الأذان ويُبقي الشاشة مفتوحة كتنبيه مع تحديث الرسالة والتلميح.
  private void mute() {
    AdhanService.muteCurrent();
    // These checks stop mute() from failing if the views have not been built.
    if (sub != null) {
      sub.setText("تم كتم الأذان");
      sub.setTextColor(GOLD_SOFT);
    }
    if (hint != null) hint.setText("التنبيه باقٍ — اضغط «إيقاف الأذان» لإغلاق الشاشة");
  }

  /**
   * Converts dp to pixels by multiplying by the screen density and adding 0.5 before truncating,
   * which rounds half up. For example, v 18 at density 2.75 gives 49.5 + 0.5 = 50 pixels.
   */
  private int dp(int v) {
    float d = getResources().getDisplayMetrics().density;
    return (int)(v * d + 0.5f);
  }
}
