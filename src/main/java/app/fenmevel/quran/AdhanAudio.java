package app.fenmevel.quran;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * أصوات المؤذنين: قائمة الأصوات، وملف كل صوت في ملفات التطبيق بعد تنزيله مرة واحدة من خادم الصوت.
 */
final class AdhanAudio {
  /** Each entry is {id, name}; "azan1" is the default muezzin. */
  static final String[][] REGISTRY = {
    { "azan1", "أذان مكة" },
    { "azan2", "أذان المدينة" },
    { "azan3", "أذان الأقصى" },
  };

  private AdhanAudio() {}

  /** The muezzin's audio in the app's own files. */
  static File file(Context ctx, String id) {
    return new File(new File(ctx.getFilesDir(), "adhan"), id + ".mp3");
  }

  static boolean isReady(Context ctx, String id) {
    return file(ctx, id).length() > 0;
  }

  /**
   * Fetches {@code <base><id>.mp3} from the audio server unless the file is already there. The
   * download goes to a temporary file that is renamed only when complete, so a broken fetch never
   * counts as ready.
   */
  static boolean ensure(Context ctx, String id) {
    if (isReady(ctx, id)) return true;
    File dest = file(ctx, id);
    File part = new File(dest.getPath() + ".part");
    HttpURLConnection c = null;
    try {
      dest.getParentFile().mkdirs();
      String base = ctx.getString(
        ctx.getResources().getIdentifier("adhan_audio_base_url", "string", ctx.getPackageName()));
      c = (HttpURLConnection) new URL(base + id + ".mp3").openConnection();
      c.setConnectTimeout(15000);
      c.setReadTimeout(30000);
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
      try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      }
      return part.length() > 0 && part.renameTo(dest);
    } catch (Exception e) {
      return false;
    } finally {
      part.delete();
      if (c != null) c.disconnect();
    }
  }
}
