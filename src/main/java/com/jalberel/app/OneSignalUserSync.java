package com.jalberel.app;

import android.webkit.ValueCallback;

import com.onesignal.OneSignal;

// Logs the OneSignal user in or out to match the user id read from the page.
class OneSignalUserSync implements ValueCallback<String> {
    final MainActivity activity;

    OneSignalUserSync(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String raw) {
        String uid = raw == null ? "" : raw.replace("\"", "").trim();
        if (uid.equals(activity.osUid == null ? "\u0000" : activity.osUid)) return; // no change
        try {
            if (uid.isEmpty()) { OneSignal.logout(); activity.osUid = ""; }
            else { OneSignal.login(uid); activity.osUid = uid; }
        } catch (Throwable ig) { }
    }
}
