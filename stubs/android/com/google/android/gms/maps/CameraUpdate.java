// Stand-in for Google Play services maps' CameraUpdate (the maps library and its host, Google
// Play services on a device, are not here): a camera move that GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;       // new centre, or null for a bounds update
    final float zoom;          // new zoom, or NaN to keep the current one
    final LatLngBounds bounds; // area to fit, or null
    final int padding;         // px kept free on each side when fitting bounds

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.target = null;
        this.zoom = Float.NaN;
        this.bounds = bounds;
        this.padding = padding;
    }
}
