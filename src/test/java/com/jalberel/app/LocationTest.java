/*
 * Tests how the app answers page geolocation prompts and site alerts about location. Each prompt
 * goes through the chrome client with a callback that stores the allow flag in answer[0], so null
 * means the app has not answered yet. Request codes 1002 (runtime permission) and 1003 (location
 * settings panel) route activity results back to the pending prompt. After a final denial the app
 * answers false at once during a quiet window, unless a recent touch on the WebView lets a site
 * alert through.
 */
package com.jalberel.app;

import static com.jalberel.app.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 17 and 18: the page's location requests and the site's location alerts. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * These must equal the request codes the activity uses for its permission request and its
     * location settings panel.
     */
    private static final int REQ_GEO = 1002, REQ_GPS_PANEL = 1003;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A boxed Boolean so null can mean "no answer yet", separate from an answer of false.
     */
    private final Boolean[] answer = new Boolean[1];
    private final GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = allow;

    private void locationProviders(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    private void ask(MainActivity a) {
        // Reset before each prompt so a stale answer can't satisfy the next assertion.
        answer[0] = null;
        shadow(web(a)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://shop.example/", callback);
        idle();
    }

    @Test
    public void locationIsGrantedOnceLocationServicesAreOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        MainActivity a = launch();
        ask(a);
        assertEquals(true, answer[0]);

        // With both providers off, the app holds the answer and opens a settings panel through an
        // intent sender.
        locationProviders(false);
        ask(a);
        assertNull(answer[0]);
        ShadowActivity.IntentSenderRequest panel = shadowOf(a).getLastIntentSenderRequest();
        assertEquals(REQ_GPS_PANEL, panel.requestCode);
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a
        // non-null result proves the app built one for the location source settings action.
        assertNotNull(PendingIntent.getActivity(app, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE));
        // Feeding the panel's OK result back releases the held prompt with true.
        a.onActivityResult(REQ_GPS_PANEL, Activity.RESULT_OK, null);
        assertEquals(true, answer[0]);
    }

    @Test
    public void cancellingTheLocationDialogExplainsThenDeniesAndStaysQuiet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        locationProviders(false);
        MainActivity a = launch();
        ask(a);
        // The first cancel only explains the need in a dialog, and its button reopens the panel.
        // The second cancel finally answers false.
        a.onActivityResult(REQ_GPS_PANEL, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
        AlertDialog explain = dialog();
        assertEquals("تحديد الموقع (GPS) مطلوب", shadowOf(explain).getTitle().toString());
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(REQ_GPS_PANEL, shadowOf(a).getLastIntentSenderRequest().requestCode);
        a.onActivityResult(REQ_GPS_PANEL, Activity.RESULT_CANCELED, null);
        assertEquals(false, answer[0]);

        locationProviders(true);
        ask(a);
        // Even with location back on, the next prompt inside the quiet window is answered false
        // without asking.
        assertEquals("quiet window", false, answer[0]);
    }

    /** Location was granted at install and taken back later in the system settings. */
    private MainActivity launchWithLocationRevoked() {
        // The permission is granted while launching, so the startup location request is skipped.
        // It is denied afterwards, so later prompts find it missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        MainActivity a = launch();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
        return a;
    }

    @Test
    public void withoutPermissionTheRequestAsksAndADenialOffersSettings() {
        MainActivity a = launchWithLocationRevoked();
        ask(a);
        assertEquals(REQ_GEO, shadowOf(a).getLastRequestedPermission().requestCode);
        // Denying the runtime request answers false and shows a dialog whose button opens the
        // app's details settings.
        answerPermissions(a, false);
        assertEquals(false, answer[0]);
        assertEquals("صلاحية الموقع مطلوبة", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        ask(a);
        assertEquals("quiet window", false, answer[0]);
    }

    private boolean alert(MainActivity a, String message) {
        final boolean[] confirmed = {false};
        // The JsResult confirm callback sets the flag. The assertion requires the app to confirm
        // exactly when it returns true, so unhandled alerts are left for the WebView to show.
        JsResult result = new JsResult(r -> confirmed[0] = true);
        boolean handled = shadow(web(a)).getWebChromeClient().onJsAlert(web(a), "https://shop.example/", message, result);
        assertEquals(handled, confirmed[0]);
        return handled;
    }

    @Test
    public void siteLocationAlertsAreHandledNativelyOthersShowNormally() {
        MainActivity a = launchWithLocationRevoked();
        // An alert without location words is not handled and starts nothing. One that mentions GPS
        // starts the permission request.
        assertFalse(alert(a, "مرحبا"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(alert(a, "فعّل GPS من فضلك"));
        assertEquals(REQ_GEO, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void insideTheQuietWindowOnlyARecentTapLetsTheAlertThrough() {
        MainActivity a = launchWithLocationRevoked();
        ask(a);
        answerPermissions(a, false);
        // Inside the quiet window, geoAlert starts nothing. After an ACTION_DOWN is dispatched to
        // the WebView at the current uptime, the same call starts the permission request.
        bridge(a).geoAlert("تحديد الموقع");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        WebView w = web(a);
        long now = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bridge(a).geoAlert("تحديد الموقع");
        assertEquals(REQ_GEO, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }
}
