// Stand-in for Google Play services location's LocationServices (its host, Google Play services
// on a device, is not here): hands out the stand-in fused location client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
