// Stand-in for Play services location (see LocationRequest.java): hands out the settings client.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {}

    public static SettingsClient getSettingsClient(Activity activity) { return new SettingsClient(activity); }
}
