package com.jalberel.app;

import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

/**
 * For our pushes (recognized by their title text) we suppress OneSignal's auto
 * notification and post our own on the channel matching the chosen sound.
 * Others are left untouched.
 */
public class LavNotifExtension implements INotificationServiceExtension {

    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        try {
            IDisplayableMutableNotification n = event.getNotification();
            // Null title and body become "", so classify always receives a non-null title.
            final String title = n.getTitle() != null ? n.getTitle() : "";
            final String body  = n.getBody()  != null ? n.getBody()  : "";
            final int kind = LavSounds.classify(title);
            // Returning without preventDefault lets OneSignal display the notification itself.
            if (kind == LavSounds.KIND_NONE) return;        // not ours -> default system
            // Must come before post, otherwise both OneSignal and this code would show the same
            // push.
            event.preventDefault();                          // we re-post on our own channel
            LavSounds.post(event.getContext(), kind, title, body, n.getLaunchURL(), n.getAndroidNotificationId());
        } catch (Throwable ignore) { }
    }
}
