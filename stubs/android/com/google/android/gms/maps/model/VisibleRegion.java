// Stand-in for Google Play services maps' VisibleRegion (the maps library and its host, Google
// Play services on a device, are not here): the bounds the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /**
     * Only the bounds are kept, whereas the real VisibleRegion also has the nearLeft, nearRight,
     * farLeft and farRight corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
