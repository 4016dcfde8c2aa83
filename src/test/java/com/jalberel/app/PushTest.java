/*
 * Tests how pushes fed in through OneSignal.deliver are posted and what their taps open, how the
 * user id read from the page logs the push user in and out, and the sound settings screen. Channel
 * ids carry the settings as lav_<role>_s<sound>_t<tone>_v<vibrate>, so a changed preference shows
 * up as a different channel id. tap() fires a notification's content intent and returns the
 * activity it started, whose open_url extra is set only for links on the site's host.
 */
package com.jalberel.app;

import static com.jalberel.app.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 to 16: pushes, their taps, the push user and the sound settings. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * The content intent is sent on the application, so the started activity is read from the
     * application's shadow. The result is null when the tap started nothing.
     */
    private Intent tap(int id) throws Exception {
        Notification n = shadowOf(nm).getNotification(id);
        n.contentIntent.send();
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void ourDriverPushIsPostedOnItsSoundChannelAndOpensTheDriverPanel() throws Exception {
        // Vibration off means the driver channel must end in v0. The channel created beforehand
        // with v1 stands for older settings.
        LavSounds.prefs(app).edit().putBoolean("notif_vibrate", false).apply();
        nm.createNotificationChannel(new NotificationChannel("lav_driver_s1_tdefault_v1", "old", NotificationManager.IMPORTANCE_HIGH));
        // The last argument is the notification id that getNotification reads back.
        OneSignal.deliver("طلب متاح للتوصيل", "3 كم", null, null, 7);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("lav_driver_s1_tdefault_v0", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("lav_driver_s1_tdefault_v0").getSound());
        // Posting on the new channel deletes the channel that has the other vibration setting.
        assertTrue(shadowOf(nm).isChannelDeleted("lav_driver_s1_tdefault_v1"));
        Intent open = tap(7);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity a = launch(open);
        // Launching with the tap's intent loads the driver panel, which must be a page on the
        // site.
        assertEquals(LavSounds.DRIVER_PANEL_URL, shadow(web(a)).getLastLoadedUrl());
        assertTrue(LavSounds.DRIVER_PANEL_URL.startsWith("https://shop.example/"));
    }

    @Test
    public void merchantPushesOpenTheirSiteLinkElseHomeAndOthersAreLeftToThePushService() throws Exception {
        LavSounds.prefs(app).edit().putBoolean("merchant_sound", false).apply();
        // merchant_sound false gives s0, and vibration keeps its default on, which gives v1.
        OneSignal.deliver("طلب جديد #12", "", "https://shop.example/orders/12", null, 1);
        assertEquals("lav_merchant_s0_tdefault_v1", shadowOf(nm).getNotification(1).getChannelId());
        assertEquals("https://shop.example/orders/12", tap(1).getStringExtra("open_url"));
        // A launch URL on a foreign host falls back to the site's home page.
        OneSignal.deliver("عرض من التجار", "", "https://other.example/x", null, 2);
        assertEquals("https://shop.example/", tap(2).getStringExtra("open_url"));

        OneSignal.deliver("خصم اليوم", "20%", null, null, 3);
        // A push the app does not classify is posted on a channel without the lav_ prefix.
        assertFalse(shadowOf(nm).getNotification(3).getChannelId().startsWith("lav_"));
    }

    @Test
    public void tappingAPushOpensItsSiteLinkInTheApp() throws Exception {
        // The url in the additional data wins over the launch URL.
        OneSignal.deliver("خصم", "", "https://shop.example/launch", new JSONObject().put("url", "https://shop.example/deal/5"), 4);
        Intent open = tap(4);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://shop.example/deal/5", open.getStringExtra("open_url"));
        assertEquals("https://shop.example/deal/5", shadow(web(launch(open))).getLastLoadedUrl());
    }

    @Test
    public void pushTapFallsBackToLaunchUrlOpensAppWithoutLinkAndIgnoresOtherHosts() throws Exception {
        // An empty data url falls back to the launch URL, and a subdomain counts as the site. No
        // link means no open_url extra. A host that only ends with the site's name starts nothing.
        OneSignal.deliver("a", "", "https://m.shop.example/p", new JSONObject().put("url", ""), 5);
        assertEquals("https://m.shop.example/p", tap(5).getStringExtra("open_url"));
        OneSignal.deliver("b", "", null, null, 6);
        Intent open = tap(6);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(open.hasExtra("open_url"));
        OneSignal.deliver("c", "", "https://xshop.example/", null, 8);
        assertNull(tap(8));
    }

    @Test
    public void theUserIdReadFromTheSiteLogsThePushUserInAndOut() {
        MainActivity a = launch();
        // onPageFinished evaluates the script that reads the page's user id, and its callback is
        // taken to feed values in directly.
        shadow(web(a)).getWebViewClient().onPageFinished(web(a), "https://shop.example/");
        ValueCallback<String> read = shadow(web(a)).getLastEvaluatedJavascriptCallback();
        SharedPreferences push = app.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
        // The JSON quotes are stripped, and "42" logs in and is stored as external_id in the
        // onesignal preferences.
        read.onReceiveValue("\"42\"");
        assertEquals("42", push.getString("external_id", null));
        push.edit().clear().apply();
        // The same id again changes nothing, so the cleared preferences stay empty.
        read.onReceiveValue("\"42\"");
        assertNull("unchanged: nothing", push.getString("external_id", null));
        push.edit().putString("external_id", "42").apply();
        // An empty id logs out, which removes external_id.
        read.onReceiveValue("\"\"");
        assertFalse(push.contains("external_id"));
    }

    @Test
    public void soundSettingsOpenFromThePageAndSaveEachChange() {
        MainActivity a = launch();
        // The bridge may start other activities first, so the loop skips them until it reaches
        // SettingsActivity.
        bridge(a).openNotificationSettings("driver");
        Intent i = shadowOf(a).getNextStartedActivity();
        while (!SettingsActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
            i = shadowOf(a).getNextStartedActivity();
        }
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        View root = s.getWindow().getDecorView();
        assertEquals(View.LAYOUT_DIRECTION_RTL, root.getLayoutDirection());
        // Opened for the driver, the merchant switch row is hidden and the driver row is shown.
        // The last check shows that an intent without the extra shows both rows.
        assertEquals(View.GONE, ((View) find(root, Switch.class, "التاجر").getParent()).getVisibility());
        assertEquals(View.VISIBLE, ((View) find(root, Switch.class, "السواق").getParent()).getVisibility());
        assertNotNull(find(root, TextView.class, "نسخة التطبيق: 1.0 (1)"));

        // Each switch change is saved at once, makes a channel with the new settings, and confirms
        // with a toast.
        find(root, Switch.class, "السواق").setChecked(false);
        assertFalse(LavSounds.prefs(s).getBoolean("driver_sound", true));
        assertNotNull(nm.getNotificationChannel("lav_driver_s0_tdefault_v1"));
        assertEquals("اتحفظت الإعدادات ✅", ShadowToast.getTextOfLatestToast());
        find(root, Switch.class, "الاهتزاز").setChecked(false);
        // Turning vibration off also rebuilds the merchant channel, whose sound is still on,
        // giving s1 and v0.
        assertNotNull(nm.getNotificationChannel("lav_merchant_s1_tdefault_v0"));

        Button tone = find(root, Button.class, "نغمة الإشعارات الافتراضية");
        tone.performClick();
        // List item 2 picks the alarm tone. The label updates, and the driver channel id combines
        // s0, talarm and v0 from the earlier changes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("alarm", LavSounds.prefs(s).getString("notif_tone", null));
        assertEquals("نغمة المنبه", tone.getText().toString());
        assertNotNull(nm.getNotificationChannel("lav_driver_s0_talarm_v0"));

        find(root, Button.class, "فتح إعدادات").performClick();
        // This button opens the system's notification settings for the app.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(s).getNextStartedActivity().getAction());

        Intent both = new Intent(app, SettingsActivity.class);
        View all = Robolectric.buildActivity(SettingsActivity.class, both).setup().get().getWindow().getDecorView();
        assertEquals(View.VISIBLE, ((View) find(all, Switch.class, "التاجر").getParent()).getVisibility());
    }
}
