// Stand-in for Play services location (see LocationRequest.java): a passed settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {}
}
