// Stand-in for the OneSignal push SDK's notification (see com/onesignal/OneSignal.java): a push as
// the app reads it.
package com.onesignal.notifications;

import org.json.JSONObject;

public interface IDisplayableMutableNotification {
    String getTitle();
    String getBody();
    String getLaunchURL();
    JSONObject getAdditionalData();
    int getAndroidNotificationId();
}
