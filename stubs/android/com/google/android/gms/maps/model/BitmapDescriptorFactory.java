// Stand-in for Google Play services maps' BitmapDescriptorFactory (the maps library and its host,
// Google Play services on a device, are not here): marker icons from drawable resources.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        // This works before any map exists, whereas the real factory must first be initialized by
        // the maps library.
        return new BitmapDescriptor(resourceId);
    }
}
