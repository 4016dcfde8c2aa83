// Stand-in for the OneSignal push SDK's click listener (see com/onesignal/OneSignal.java).
package com.onesignal.notifications;

public interface INotificationClickListener {
    void onClick(INotificationClickEvent event);
}
