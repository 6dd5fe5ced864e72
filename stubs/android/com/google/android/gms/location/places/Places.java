// Stand-in for Google Play services places' Places (Google's place search and its host, Google
// Play services on a device, are not here): hands out the stand-in GeoDataClient, one per
// application, so a test can feed its Geocoder.
package com.google.android.gms.location.places;

import android.content.Context;

public class Places {

    private static GeoDataClient client;

    private Places() {
    }

    public static synchronized GeoDataClient getGeoDataClient(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (client == null || client.context != application) {
            client = new GeoDataClient(application);
        }
        return client;
    }
}
