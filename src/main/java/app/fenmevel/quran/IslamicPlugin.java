/*
 * Connects the web layer to Android: each plugin method reads arguments from the incoming call,
 * does native work, and resolves the call with a small result object. Settings from the web are
 * written into one private shared-preferences file, and then either FloatingAdhkarService is
 * started or stopped, or AdhanScheduler reschedules or cancels. Calls that need a runtime
 * permission or another activity are handed to callbacks named by string, and the callback
 * finishes the same call. Settings screens are opened with a vendor page first and the standard
 * system page as the fallback.
 */
package app.fenmevel.quran;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Native hooks for the web app:
 *  - Google account picker
 *  - last known location
 *  - display-over-other-apps permission (+ Xiaomi permission page)
 *  - the floating adhkar overlay service
 *  - adhan audio and alarms
 * Settings arrive from JS as one blob and are stored in shared preferences.
 */
@CapacitorPlugin(
    name = "Islamic",
    permissions = {
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })
    })
public class IslamicPlugin extends Plugin {

    // Package-private, so classes in the same package can open the same preferences file by this
    // name.
    static final String PREFS = "fenmevel.float";

    // Each call fetches the file afresh in private mode, so a read made before an editor's apply()
    // still sees the old values.
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void pickOwnerAccount(PluginCall call) {
        try {
            // Restricts the chooser to accounts of type "com.google" and leaves every other option
            // at its default.
            Intent intent = AccountManager.newChooseAccountIntent(
                null, null, new String[] { "com.google" }, null, null, null, null);
            // The string must match the name of the @ActivityCallback method, or the result is
            // never delivered.
            startActivityForResult(call, intent, "onAccountPicked");
        } catch (Exception e) {
            call.reject("account_picker_unavailable", e);
        }
    }

    @ActivityCallback
    private void onAccountPicked(PluginCall call, ActivityResult result) {
        JSObject res = new JSObject();
        Intent data = result.getData();
        // A cancelled picker or a missing intent still resolves, with an empty object and no
        // rejection, so the web side must check for "email".
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            if (email != null && !email.isEmpty()) {
                res.put("email", email);
                // "name" is filled with the email because the picker result carries only the
                // account name.
                res.put("name", email);
                prefs().edit().putString("ownerEmail", email).apply();
            }
        }
        call.resolve(res);
    }

    @PluginMethod
    public void getLocation(PluginCall call) {
        // If the permission is not granted, the call is parked and finished by locationPermResult.
        // Otherwise it is answered at once.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "locationPermResult");
            return;
        }
        deliverLocation(call);
    }

    @PermissionCallback
    private void locationPermResult(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            deliverLocation(call);
        } else {
            // Denial resolves with granted=false and no "found" key.
            JSObject res = new JSObject();
            res.put("granted", false);
            call.resolve(res);
        }
    }

    private void deliverLocation(PluginCall call) {
        JSObject res = new JSObject();
        res.put("granted", true);
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Takes the newest cached fix across the GPS, network and passive providers by
            // timestamp. Nothing is requested fresh, so "found" can be false even with the
            // permission granted.
            for (String p : new String[] { LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException ignored) {}
            }
            if (best != null) {
                res.put("found", true);
                res.put("lat", best.getLatitude());
                res.put("lng", best.getLongitude());
            } else {
                res.put("found", false);
            }
        } catch (Exception e) {
            res.put("found", false);
        }
        call.resolve(res);
    }

    @PluginMethod
    public void overlayPermissionStatus(PluginCall call) {
        JSObject res = new JSObject();
        // Before API 23 the overlay permission is granted at install, so the result is always true
        // there.
        res.put("granted",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(getContext()));
        call.resolve(res);
    }

    /** Tries the Xiaomi/MIUI app-permissions page first, then falls back to
     *  the standard overlay permission screen. */
    @PluginMethod
    public void requestOverlayPermission(PluginCall call) {
        // "opened" only means startActivity did not throw. It says nothing about whether the user
        // granted anything.
        boolean opened = false;
        try {
            // Targets an explicit vendor activity. On devices without it, startActivity throws and
            // the standard overlay screen is tried.
            Intent miui = new Intent("miui.intent.action.APP_PERM_EDITOR");
            miui.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
            miui.putExtra("extra_pkgname", getContext().getPackageName());
            miui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(miui);
            opened = true;
        } catch (Exception ignored) {}
        if (!opened) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                opened = true;
            } catch (Exception ignored) {}
        }
        JSObject res = new JSObject();
        res.put("opened", opened);
        call.resolve(res);
    }

    @PluginMethod
    public void ensureNotificationPermission(PluginCall call) {
        // Below Android 13 no runtime notification permission exists
        JSObject res = new JSObject();
        // TIRAMISU is API 33, the first level with the POST_NOTIFICATIONS runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            res.put("granted", true);
            call.resolve(res);
            return;
        }
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            res.put("granted", true);
            call.resolve(res);
            return;
        }
        requestPermissionForAlias("notifications", call, "notifPermsResult");
    }

    @PermissionCallback
    private void notifPermsResult(PluginCall call) {
        JSObject res = new JSObject();
        res.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(res);
    }

    @PluginMethod
    public void syncFloatingAdhkar(PluginCall call) {
        // Boolean.TRUE.equals turns a null result into false.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        SharedPreferences.Editor e = prefs().edit();
        e.putBoolean("enabled", enabled);
        // Keys missing from the call keep their stored value instead of being cleared.
        putString(e, call, "mode");
        putString(e, call, "morningFrom");
        putString(e, call, "morningTo");
        putString(e, call, "eveningFrom");
        putString(e, call, "eveningTo");
        putString(e, call, "morning");
        putString(e, call, "evening");
        putString(e, call, "repeat");
        Float scale = call.getFloat("bubbleScale");
        // Clamps to [0.6, 1.3]: 2.0 is stored as 1.3 and 0.5 as 0.6.
        if (scale != null)
            e.putFloat("bubbleScale", Math.max(0.6f, Math.min(1.3f, scale)));
        // Bubble position arrives as screen ratios and is stored in pixels
        Float rx = call.getFloat("posRx");
        Float ry = call.getFloat("posRy");
        // Both ratios are required. For example, rx=0.5, width=1080 and density=3 give halfPx=90
        // and bx=540-90=450. ry=0.25 with height=2400 gives by=600.
        if (rx != null && ry != null) {
            float density = getContext().getResources().getDisplayMetrics().density;
            int sw = getContext().getResources().getDisplayMetrics().widthPixels;
            int sh = getContext().getResources().getDisplayMetrics().heightPixels;
            float halfPx = 30f * density;
            e.putInt("bx", (int) (rx * sw - halfPx));
            e.putInt("by", (int) (ry * sh));
        }
        // Arm the first repeat only when repeats were off before or nothing
        // is scheduled yet.
        Integer repeatMins = call.getInt("repeatMins");
        if (repeatMins != null) {
            // Read before apply(), so this is the stored value from the previous sync.
            int prev = prefs().getInt("repeatMins", 0);
            e.putInt("repeatMins", repeatMins);
            // For example, prev=0 and repeatMins=10 set nextRepeatAt to now+15 s. Changing 10 to
            // 20 while a time is already stored leaves that time alone. Zero or a negative value
            // arms nothing.
            if (repeatMins > 0 && (prev <= 0 || prefs().getLong("nextRepeatAt", 0L) == 0L)) {
                e.putLong("nextRepeatAt",
                    System.currentTimeMillis() + 15000L);
            }
        }
        // Pause-until only ever moves later.
        Long hiddenUntil = call.getLong("hiddenUntil", 0L);
        // For example, stored 5000 and incoming 3000 keep 5000. An absent value defaults to 0 and
        // so never lowers the stored time.
        e.putLong("hiddenUntil",
            Math.max(prefs().getLong("hiddenUntil", 0L),
                hiddenUntil != null ? hiddenUntil : 0L));
        // The preferences are applied before the service is started or stopped below.
        e.apply();

        boolean canOverlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || Settings.canDrawOverlays(getContext());
        Intent svc = new Intent(getContext(), FloatingAdhkarService.class);
        // Enabled without overlay permission stops the service, just like disabled does.
        if (enabled && canOverlay) {
            ContextCompat.startForegroundService(getContext(), svc);
        } else {
            getContext().stopService(svc);
        }
        JSObject res = new JSObject();
        // Reports what was requested, not a confirmed service state.
        res.put("running", enabled && canOverlay);
        call.resolve(res);
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        // feature flags reported to the web layer
        JSObject res = new JSObject();
        // Constant flags. No device check is made.
        res.put("repeatAdhkar", true);
        res.put("overlayPreview", true);
        call.resolve(res);
    }

    /** Shows the floating pocket once without enabling the switch. */
    @PluginMethod
    public void previewFloatingAdhkar(PluginCall call) {
        boolean canOverlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || Settings.canDrawOverlays(getContext());
        JSObject res = new JSObject();
        if (!canOverlay) {
            res.put("running", false);
            call.resolve(res);
            return;
        }
        Intent svc = new Intent(getContext(), FloatingAdhkarService.class);
        // The action marks this start as a preview. The "enabled" preference is not touched.
        svc.setAction("preview");
        ContextCompat.startForegroundService(getContext(), svc);
        res.put("running", true);
        call.resolve(res);
    }

    @PluginMethod
    public void stopFloatingAdhkar(PluginCall call) {
        // Clears the flag first, so a later sync without "enabled" also reads as off.
        prefs().edit().putBoolean("enabled", false).apply();
        getContext().stopService(new Intent(getContext(), FloatingAdhkarService.class));
        call.resolve();
    }

    // === Adhan audio ===

    @PluginMethod
    public void listMuezzins(PluginCall call) {
        JSArray items = new JSArray();
        try {
            // Each registry entry is read with its id at index 0 and its display name at index 1.
            // If an exception is thrown mid-loop, the entries collected so far are returned.
            for (String[] entry : AdhanAudio.REGISTRY) {
                JSObject m = new JSObject();
                m.put("id", entry[0]);
                m.put("name", entry[1]);
                m.put("downloaded", AdhanAudio.isReady(getContext(), entry[0]));
                items.put(m);
            }
        } catch (Exception ignored) {}
        JSObject res = new JSObject();
        res.put("items", items);
        call.resolve(res);
    }

    /** One-blob sync of the adhan settings; reschedules the alarms. */
    @PluginMethod
    public void syncAdhan(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        SharedPreferences.Editor e = prefs().edit();
        e.putBoolean("adhanEnabled", enabled);
        e.putBoolean("adhanKeepAlive", Boolean.TRUE.equals(call.getBoolean("keepAlive", false)));
        putString(e, call, "muezzin");
        putString(e, call, "adhanMode");
        // Stored as the raw string from the web, and only when present.
        String times = call.getString("times");
        if (times != null) e.putString("adhanTimes", times);
        e.apply();
        // Runs after apply(), so the scheduler sees the new settings in the file.
        AdhanScheduler.scheduleAll(getContext());
        JSObject res = new JSObject();
        // Rescheduling happens whether or not exact alarms are allowed. This flag lets the web
        // side ask for the permission.
        res.put("exactAlarms", AdhanScheduler.canScheduleExact(getContext()));
        call.resolve(res);
    }

    @PluginMethod
    public void stopAdhan(PluginCall call) {
        prefs().edit().putBoolean("adhanEnabled", false).apply();
        // The flag is cleared before the alarms are cancelled.
        AdhanScheduler.cancelAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void testAdhan(PluginCall call) {
        Intent svc = new Intent(getContext(), AdhanService.class);
        // A fixed label is passed to the service for this test playback.
        svc.putExtra("label", "تجربة");
        ContextCompat.startForegroundService(getContext(), svc);
        call.resolve();
    }

    /** Fetches one muezzin's audio on a background thread, then selects it
     *  if that succeeded. */
    @PluginMethod
    public void downloadMuezzin(PluginCall call) {
        // Falls back to "azan1" when no id is given.
        String id = call.getString("id", "azan1");
        // The application context is captured for use on the worker thread.
        final Context app = getContext().getApplicationContext();
        new Thread(() -> {
            boolean ok = AdhanAudio.ensure(app, id);
            // The muezzin is selected only after a successful fetch, so a failed download keeps
            // the previous choice.
            if (ok) prefs().edit().putString("muezzin", id).apply();
            JSObject res = new JSObject();
            res.put("ok", ok);
            res.put("downloaded", AdhanAudio.isReady(app, id));
            // The call is resolved from the worker thread.
            call.resolve(res);
        }, "adhan-dl").start();
    }

    @PluginMethod
    public void ensureExactAlarms(PluginCall call) {
        // The returned value is the state before any settings screen opens. The web layer has to
        // ask again after the user returns.
        boolean granted = AdhanScheduler.canScheduleExact(getContext());
        if (!granted) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
        JSObject res = new JSObject();
        res.put("granted", granted);
        call.resolve(res);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        boolean opened = false;
        try {
            // Opens a vendor autostart page by explicit component. If that throws, the standard
            // app-details screen is tried instead.
            Intent miui = new Intent();
            miui.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            miui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(miui);
            opened = true;
        } catch (Exception ignored) {}
        if (!opened) {
            try {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                opened = true;
            } catch (Exception ignored) {}
        }
        JSObject res = new JSObject();
        res.put("opened", opened);
        call.resolve(res);
    }

    // Copies a string argument into the editor under the same key, and only when the argument is
    // present.
    private void putString(SharedPreferences.Editor e, PluginCall call, String key) {
        String v = call.getString(key);
        if (v != null) e.putString(key, v);
    }
}
