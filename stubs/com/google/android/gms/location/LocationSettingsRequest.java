// Stand-in for Play services location (see LocationRequest.java): what a settings check is asked
// for; the check (SettingsClient) reads the device's providers, not the request.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) { return this; }

        public Builder setNeedBle(boolean needBle) { return this; }

        public LocationSettingsRequest build() { return new LocationSettingsRequest(); }
    }
}
