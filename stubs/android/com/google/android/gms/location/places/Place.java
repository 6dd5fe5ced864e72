// Stand-in for Google Play services places' Place (Google's place search and its host, Google
// Play services on a device, are not here): a place found by getPlaceById.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
