/*
 * Stand-in for the OneSignal push SDK (com.onesignal:OneSignal). The real SDK registers with
 * OneSignal's servers and receives pushes through Google's push channel; neither can be had here.
 * It keeps the members the app calls, and deliver(), the one way a push reaches the app: the push
 * is handed to the notification extension that the app's manifest names, is shown unless the
 * extension called preventDefault(), and a tap on what was shown calls the click listeners.
 */
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * initWithContext must run before any other static call, since it sets the shared context, loads
 * the extension class named in the application metadata and registers the tap receiver. deliver
 * passes each push through that extension and posts it as a system notification unless
 * preventDefault was called; a tap broadcasts the push's fields as extras, which are rebuilt into
 * a Push for every click listener.
 */
public final class OneSignal {
    private OneSignal() {}

    private static final String EXTENSION_KEY = "com.onesignal.NotificationServiceExtension";
    private static final String ACTION_CLICK = "com.onesignal.stub.CLICK";
    private static final String CHANNEL = "onesignal_default";

    private static Context context;
    private static INotificationServiceExtension extension;
    private static final List<INotificationClickListener> clickListeners = new CopyOnWriteArrayList<>();

    public static final class Debug {
        /** The stand-in writes no log, so the level has nothing to filter. */
        public void setLogLevel(LogLevel level) {}
    }

    public static final class Notifications {
        public void addClickListener(INotificationClickListener listener) { clickListeners.add(listener); }
    }

    public static Debug getDebug() { return new Debug(); }

    public static Notifications getNotifications() { return new Notifications(); }

    /** Starts the service for this process: loads the manifest's extension and listens for taps. */
    public static void initWithContext(Context ctx, String appId) {
        // appId is ignored here, unlike the real SDK, which needs it to register the device with
        // OneSignal.
        context = ctx.getApplicationContext();
        clickListeners.clear();
        extension = null;
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String name = meta == null ? null : meta.getString(EXTENSION_KEY);
            if (name != null) {
                extension = (INotificationServiceExtension) Class.forName(name).getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("notification extension: " + e, e);
        }
        BroadcastReceiver taps = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                final Push push = Push.from(i);
                for (INotificationClickListener l : clickListeners) {
                    l.onClick(new INotificationClickEvent() {
                        @Override public IDisplayableMutableNotification getNotification() { return push; }
                    });
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_CLICK);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(taps, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(taps, filter);
    }

    /** Links this device to the app's user id, kept until logout. */
    public static void login(String externalId) {
        // Only stores the id in local preferences; the real SDK also identifies the user on
        // OneSignal's servers.
        context.getSharedPreferences("onesignal", Context.MODE_PRIVATE).edit().putString("external_id", externalId).apply();
    }

    public static void logout() {
        context.getSharedPreferences("onesignal", Context.MODE_PRIVATE).edit().remove("external_id").apply();
    }

    /** A push arrives: the extension sees it first, then it is shown unless the extension prevented it. */
    public static void deliver(String title, String body, String launchUrl, JSONObject additionalData, int id) {
        final Push push = new Push(title, body, launchUrl, additionalData, id);
        final boolean[] prevented = {false};
        if (extension != null) {
            extension.onNotificationReceived(new INotificationReceivedEvent() {
                @Override public IDisplayableMutableNotification getNotification() { return push; }
                @Override public Context getContext() { return context; }
                @Override public void preventDefault() { prevented[0] = true; }
            });
        }
        if (!prevented[0]) show(push);
    }

    private static void show(Push push) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(context, CHANNEL);
        } else {
            b = new Notification.Builder(context);
        }
        Intent tap = new Intent(ACTION_CLICK).setPackage(context.getPackageName())
                .putExtra("title", push.title).putExtra("body", push.body).putExtra("launch_url", push.launchUrl)
                .putExtra("data", push.data == null ? null : push.data.toString()).putExtra("id", push.id);
        PendingIntent pi = PendingIntent.getBroadcast(context, push.id, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        b.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(push.title).setContentText(push.body)
                .setAutoCancel(true).setContentIntent(pi);
        nm.notify(push.id, b.build());
    }

    private static final class Push implements IDisplayableMutableNotification {
        final String title, body, launchUrl;
        final JSONObject data;
        final int id;

        Push(String title, String body, String launchUrl, JSONObject data, int id) {
            this.title = title; this.body = body; this.launchUrl = launchUrl; this.data = data; this.id = id;
        }

        static Push from(Intent i) {
            JSONObject data = null;
            try {
                if (i.getStringExtra("data") != null) data = new JSONObject(i.getStringExtra("data"));
            } catch (JSONException ignore) {}
            return new Push(i.getStringExtra("title"), i.getStringExtra("body"), i.getStringExtra("launch_url"),
                    data, i.getIntExtra("id", 0));
        }

        @Override public String getTitle() { return title; }
        @Override public String getBody() { return body; }
        @Override public String getLaunchURL() { return launchUrl; }
        @Override public JSONObject getAdditionalData() { return data; }
        @Override public int getAndroidNotificationId() { return id; }
    }
}
