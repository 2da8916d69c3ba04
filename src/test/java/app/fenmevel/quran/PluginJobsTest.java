/*
 * Drives the Islamic plug-in through the test WebApp the way the web page and a person would: each
 * test posts a call, answers the dialog or screen that the plug-in opens, then reads the reply
 * handed back to the page. answerPermissions stands in for the system permission dialog and
 * records each request it answers in a shared field, so a later wait can tell a fresh request from
 * an old one. The settings-screen tests make the shadow system refuse any screen that is not
 * installed, install only the screens under test, and check which one the plug-in opened.
 */
package app.fenmevel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import android.provider.Settings;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Jobs 2 to 5 and 17: the account chooser, the runtime permissions answered as a person would, and
 * the settings screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
  /**
   * Both location permissions, compared as a set later because the order in which the plug-in asks
   * for them is not checked.
   */
  private static final String[] LOCATION = {
    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
  private WebApp app;
  private ShadowActivity screen;
  private ShadowApplication system;
  private SharedPreferences prefs;
  /**
   * The last request answered; answerPermissions waits for a different object, so it does not
   * answer the same request twice.
   */
  private ShadowActivity.PermissionsRequest answered;

  /**
   * Each test starts a fresh activity and opens the preferences file under the plug-in's own PREFS
   * name, so it reads what the plug-in wrote.
   */
  @Before public void start() {
    app = new WebApp();
    screen = shadowOf(app.activity);
    system = shadowOf(app.activity.getApplication());
    prefs = app.activity.getSharedPreferences(IslamicPlugin.PREFS, Context.MODE_PRIVATE);
  }

  /** Waits for the plug-in's permission request and answers it as the system's dialog does. */
  private void answerPermissions(boolean grant) throws Exception {
    // Runs the main looper until the last requested permission differs from the one already
    // answered, which means the plug-in has asked again.
    ShadowActivity.PermissionsRequest asked = WebApp.await("permission request",
      () -> screen.getLastRequestedPermission() != answered ? screen.getLastRequestedPermission() : null);
    answered = asked;
    int[] results = new int[asked.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // A grant must also reach the shadow application, so later permission checks by the plug-in
    // see it, as on a device.
    if (grant) system.grantPermissions(asked.requestedPermissions);
    Intent answer = new Intent()
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
      .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    // Sends the names and results through the activity's own dispatch method with the extras the
    // platform dialog returns, so the plug-in gets its result the normal way.
    ReflectionHelpers.callInstanceMethod(app.activity, "dispatchRequestPermissionsResult",
      ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, answer));
  }

  private ShadowActivity.IntentForResult nextForResult() throws Exception {
    return WebApp.await("activity started for a result", screen::getNextStartedActivityForResult);
  }

  @Test public void pickOwnerAccountStoresThePickedAccountAndNotACancel() throws Exception {
    String id = app.post("pickOwnerAccount", "{}");
    ShadowActivity.IntentForResult chooser = nextForResult();
    assertEquals("com.google", chooser.intent.getStringArrayExtra("allowableAccountTypes")[0]);
    screen.receiveResult(chooser.intent, Activity.RESULT_OK,
      new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@example.com"));
    JSONObject picked = app.answer(id);
    assertEquals("owner@example.com", picked.getString("email"));
    assertEquals("owner@example.com", picked.getString("name"));
    // The picked account is also stored under ownerEmail.
    assertEquals("owner@example.com", prefs.getString("ownerEmail", null));

    id = app.post("pickOwnerAccount", "{}");
    // A cancel returns no data, so the reply is an empty object and the stored email from the
    // first pick stays unchanged.
    screen.receiveResult(nextForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(0, app.answer(id).length());
    assertEquals("owner@example.com", prefs.getString("ownerEmail", null));
  }

  private void fix(String provider, double lat, long time) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    // The longitude is half the latitude, so a single number identifies which fix came back.
    l.setLongitude(lat / 2);
    l.setTime(time);
    shadowOf(app.activity.getSystemService(LocationManager.class)).setLastKnownLocation(provider, l);
  }

  @Test public void getLocationAsksThenGivesTheNewestFix() throws Exception {
    fix(LocationManager.GPS_PROVIDER, 21.4, 1000);
    // The network fix is newer (time 2000 against 1000), so it should win: lat 24.4 and lng 24.4 /
    // 2 = 12.2.
    fix(LocationManager.NETWORK_PROVIDER, 24.4, 2000);
    String id = app.post("getLocation", "{}");
    answerPermissions(true);
    assertEquals(new HashSet<>(Arrays.asList(LOCATION)), new HashSet<>(Arrays.asList(answered.requestedPermissions)));
    JSONObject res = app.answer(id);
    assertTrue(res.getBoolean("granted"));
    assertTrue(res.getBoolean("found"));
    assertEquals(24.4, res.getDouble("lat"), 1e-9);
    assertEquals(12.2, res.getDouble("lng"), 1e-9);
  }

  @Test public void getLocationWithoutAFixOrWhenDenied() throws Exception {
    String id = app.post("getLocation", "{}");
    answerPermissions(false);
    JSONObject denied = app.answer(id);
    assertFalse(denied.getBoolean("granted"));
    // A denied reply carries no found key at all, not found set to false.
    assertFalse(denied.has("found"));

    // Once the permission is already held, the call replies without a dialog, and with no fix set
    // it reports found false.
    system.grantPermissions(LOCATION);
    JSONObject none = app.call("getLocation", "{}");
    assertTrue(none.getBoolean("granted"));
    assertFalse(none.getBoolean("found"));
  }

  @Test public void ensureNotificationPermissionAsksOnlyWhenMissing() throws Exception {
    String id = app.post("ensureNotificationPermission", "{}");
    answerPermissions(false);
    assertFalse(app.answer(id).getBoolean("granted"));

    id = app.post("ensureNotificationPermission", "{}");
    answerPermissions(true);
    assertTrue(app.answer(id).getBoolean("granted"));

    assertTrue(app.call("ensureNotificationPermission", "{}").getBoolean("granted"));
    // The third call found the permission already granted, so no new request was made after the
    // one answered second.
    assertEquals(answered, screen.getLastRequestedPermission());
  }

  /** An installed screen that opens for action (with a package: Uri where scheme is given). */
  private void install(ComponentName screen, String action, String scheme) {
    shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(screen);
    if (action == null) return;
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    if (scheme != null) filter.addDataScheme(scheme);
    shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(screen, filter);
  }

  /** Starts method on a device with only the system's settings screen, then on one with MIUI's page too. */
  private void opensMiuiElseSystemScreen(String method, String action, ComponentName miui, String miuiAction)
      throws Exception {
    // With activity checks on, starting a screen that nothing resolves fails, so only the screens
    // installed here can open.
    system.checkActivities(true);
    install(new ComponentName("com.android.settings", "com.android.settings.Screen"), action, "package");

    assertTrue(app.call(method, "{}").getBoolean("opened"));
    Intent opened = system.getNextStartedActivity();
    assertEquals(action, opened.getAction());
    // The system screen must point at this app through a package: Uri made from its package name.
    assertEquals("package:app.fenmevel.quran", opened.getDataString());

    // With a null action the MIUI screen is registered without a filter, so it can only be reached
    // by its explicit component.
    install(miui, miuiAction, null);
    assertTrue(app.call(method, "{}").getBoolean("opened"));
    // Once the MIUI screen is present, the plug-in opens it in preference to the system screen.
    assertEquals(miui, system.getNextStartedActivity().getComponent());
  }

  @Test public void overlayPermissionStatusAndItsScreens() throws Exception {
    ShadowSettings.setCanDrawOverlays(false);
    assertFalse(app.call("overlayPermissionStatus", "{}").getBoolean("granted"));
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(app.call("overlayPermissionStatus", "{}").getBoolean("granted"));
    opensMiuiElseSystemScreen("requestOverlayPermission", Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"),
      "miui.intent.action.APP_PERM_EDITOR");
  }

  @Test public void openAppSettingsOpensAutostartElseTheAppDetails() throws Exception {
    opensMiuiElseSystemScreen("openAppSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
      null);
  }
}
