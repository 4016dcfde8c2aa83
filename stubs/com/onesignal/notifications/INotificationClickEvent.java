// Stand-in for the OneSignal push SDK's click event (see com/onesignal/OneSignal.java).
package com.onesignal.notifications;

public interface INotificationClickEvent {
    IDisplayableMutableNotification getNotification();
}
