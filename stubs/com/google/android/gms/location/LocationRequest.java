// Stand-in for Play services location (play-services-location), which runs in the Play services
// app; no machine here has it. The request the location-settings check is made for; the check
// (SettingsClient) is met by either provider, so the priority asks nothing more of it.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int priority) { return this; }
}
