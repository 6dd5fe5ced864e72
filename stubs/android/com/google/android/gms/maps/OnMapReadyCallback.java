// Stand-in for Google Play services maps' OnMapReadyCallback (the maps library and its host,
// Google Play services on a device, are not here): receives the map from getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
