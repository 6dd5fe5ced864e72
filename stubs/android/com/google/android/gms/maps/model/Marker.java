// Stand-in for Google Play services maps' Marker (the maps library and its host, Google Play
// services on a device, are not here): a marker the stand-in GoogleMap keeps, with a tag.
package com.google.android.gms.maps.model;

public final class Marker {

    /**
     * The position is fixed here; the real Marker can be moved with setPosition and taken off the
     * map with remove.
     */
    private final LatLng position;
    final BitmapDescriptor icon; // the drawable the real map would draw
    private Object tag;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.position == null) throw new IllegalArgumentException("a position is required");
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
