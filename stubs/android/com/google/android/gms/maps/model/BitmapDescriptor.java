// Stand-in for Google Play services maps' BitmapDescriptor (the maps library and its host, Google
// Play services on a device, are not here): names the drawable of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
