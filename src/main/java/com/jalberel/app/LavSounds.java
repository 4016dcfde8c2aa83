package com.jalberel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Merchant / driver notification sounds.
 * Pushes are classified by their title text, then posted with the matching
 * chosen sound via their own dynamic Android channel.
 *
 * Triggers:
 *   merchant: "طلب جديد (...)"  ||  "...من التجار"  ||  ".. كتاجر .."
 *   driver:   "متاح للتوصيل"    ||  "تم إلغاء الطلب"
 *   anything else: left to the system default
 */
public final class LavSounds {
    private LavSounds() {}

    static final int KIND_NONE = 0, KIND_MERCHANT = 1, KIND_DRIVER = 2;
    // Driver-panel push tap target.
    static final String DRIVER_PANEL_URL =
        "https://" + MainActivity.SITE_HOST + "/%d8%af%d9%84%d9%8a%d9%81%d8%b1%d9%8a-%d8%aa%d8%ac%d9%85%d9%8a%d8%b9-%d8%b7%d9%84%d8%a8%d8%a7%d8%aa/";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("lav", Context.MODE_PRIVATE);
    }

    static int classify(String title) {
        if (title == null) return KIND_NONE;
        // Driver checks run first, so a title matching both a driver and a merchant phrase is
        // KIND_DRIVER.
        if (title.contains("متاح للتوصيل")) return KIND_DRIVER;
        if (title.startsWith("تم إلغاء الطلب")) return KIND_DRIVER;
        if (title.startsWith("طلب جديد")) return KIND_MERCHANT;
        if (title.contains("من التجار")) return KIND_MERCHANT;
        if (title.contains("كتاجر")) return KIND_MERCHANT;
        return KIND_NONE;
    }

    static boolean soundOn(Context c, int kind) {
        // Any kind other than KIND_DRIVER reads merchant_sound. A missing key counts as on.
        return prefs(c).getBoolean(kind == KIND_DRIVER ? "driver_sound" : "merchant_sound", true);
    }

    // Shared vibration (applies to merchant + driver ours-channels) + ringtone.
    static boolean vibrateOn(Context c)   { return prefs(c).getBoolean("notif_vibrate", true); }
    static String  tone(Context c)        { return prefs(c).getString("notif_tone", "default"); }

    // Maps the chosen tone to the system default ringtone / alarm / notification
    // sound; falls back to the notification sound.
    static Uri toneUri(Context c) {
        String t = tone(c);
        int type = "ringtone".equals(t) ? RingtoneManager.TYPE_RINGTONE
                 : "alarm".equals(t)    ? RingtoneManager.TYPE_ALARM
                 :                        RingtoneManager.TYPE_NOTIFICATION; // default / unknown
        Uri u = RingtoneManager.getDefaultUri(type);
        // getDefaultUri can return null when no default of that type is set. The notification
        // fallback can be null too.
        return u != null ? u : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    static String toneLabel(Context c) {
        String t = tone(c);
        if ("ringtone".equals(t)) return "نغمة الرنين";
        if ("alarm".equals(t))    return "نغمة المنبه";
        return "نغمة الإشعارات الافتراضية";
    }

    // Channel id encodes sound + tone + vibrate, so changing ANY setting maps to a
    // NEW channel (Android freezes channel config after creation) while unchanged
    // settings keep reusing the same channel.
    private static String channelId(Context c, int kind) {
        // For example, merchant with sound on, tone "default" and vibrate off gives
        // "lav_merchant_s1_tdefault_v0".
        String base = (kind == KIND_DRIVER) ? "lav_driver" : "lav_merchant";
        return base + "_s" + (soundOn(c, kind) ? "1" : "0")
                    + "_t" + tone(c)
                    + "_v" + (vibrateOn(c) ? "1" : "0");
    }

    private static String channelName(int kind) {
        return (kind == KIND_DRIVER) ? "إشعارات السواق" : "إشعارات التاجر";
    }

    /** Ensure channels exist, drop old ones. */
    static void applySettings(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; // pre-O uses builder sound
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        for (int kind : new int[]{KIND_MERCHANT, KIND_DRIVER}) {
            String id = channelId(c, kind);
            boolean on = soundOn(c, kind);
            NotificationChannel ch = new NotificationChannel(id, channelName(kind),
                    on ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
            if (on) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                ch.setSound(toneUri(c), attrs);
                // Pattern values: 0 ms delay, 350 ms on, 150 ms off, 350 ms on.
                if (vibrateOn(c)) { ch.enableVibration(true); ch.setVibrationPattern(new long[]{0,350,150,350}); }
            } else {
                ch.setSound(null, null);
                ch.enableVibration(false);
            }
            ch.setShowBadge(true);
            // Re-creating an existing id leaves its sound and vibration unchanged, which is why
            // settings are encoded in the id.
            nm.createNotificationChannel(ch);
        }
        // delete any channels from a previous state (old sound/tone/vibrate combos)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String keepM = channelId(c, KIND_MERCHANT), keepD = channelId(c, KIND_DRIVER);
            for (NotificationChannel old : nm.getNotificationChannels()) {
                String oid = old.getId();
                // Only ids with the lav_merchant_ or lav_driver_ prefix are considered. Any other
                // app channel is untouched.
                boolean stale = (oid.startsWith("lav_merchant_") && !oid.equals(keepM))
                             || (oid.startsWith("lav_driver_")   && !oid.equals(keepD));
                if (stale) nm.deleteNotificationChannel(oid);
            }
        }
    }

    /** Post our own notification on the kind-specific channel. */
    static void post(Context c, int kind, String title, String body, String url, int id) {
        // Runs on every post so the channel named by channelId exists before notify. On O and
        // later, a post to a missing channel is not shown.
        applySettings(c); // make sure channels are current
        // Driver pushes always open the driver panel; other links must be on our site.
        if (kind == KIND_DRIVER) url = DRIVER_PANEL_URL;
        else if (url == null || !url.startsWith("https://" + MainActivity.SITE_HOST)) url = "https://" + MainActivity.SITE_HOST + "/";
        Intent open = new Intent(c, MainActivity.class);
        open.putExtra("open_url", url);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity at the top is reused instead of
        // being stacked again.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists from API 23. It is required from Android 12.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Time masked to 30 bits gives a non-negative request code per post. With
        // FLAG_UPDATE_CURRENT, a shared code would overwrite earlier notifications' open_url.
        PendingIntent pi = PendingIntent.getActivity(c, (int)(System.currentTimeMillis() & 0x3fffffff), open, piFlags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, channelId(c, kind))
                .setSmallIcon(R.drawable.ic_stat_bell)
                .setContentTitle(title).setContentText(body)
                .setAutoCancel(true).setCategory(NotificationCompat.CATEGORY_MESSAGE).setContentIntent(pi);
        // pre-Oreo sound/vibrate go on the builder (channels don't exist there).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(NotificationCompat.PRIORITY_HIGH);
            if (soundOn(c, kind)) b.setSound(toneUri(c));
            if (vibrateOn(c)) b.setVibrate(new long[]{0,350,150,350});
        }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An id of 0 or less is replaced by a time-derived id in the range 0..1073741823.
        int nid = id > 0 ? id : (int)(System.currentTimeMillis() & 0x3fffffff);
        // The breadcrumb is written only if notify did not throw.
        try { nm.notify(nid, b.build()); App.breadcrumb(c, "lavnotif_posted_k" + kind); } catch (Throwable ig) { }
    }
}
