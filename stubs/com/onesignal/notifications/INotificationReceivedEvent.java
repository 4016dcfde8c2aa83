// Stand-in for the OneSignal push SDK's received event (see com/onesignal/OneSignal.java): the push
// handed to the app's extension, which may stop the service from showing it.
package com.onesignal.notifications;

import android.content.Context;

public interface INotificationReceivedEvent {
    IDisplayableMutableNotification getNotification();
    Context getContext();
    void preventDefault();
}
