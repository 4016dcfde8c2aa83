// Stand-in for the OneSignal push SDK's service extension (see com/onesignal/OneSignal.java): the
// class the app's manifest names, handed each push before the service shows it.
package com.onesignal.notifications;

public interface INotificationServiceExtension {
    void onNotificationReceived(INotificationReceivedEvent event);
}
