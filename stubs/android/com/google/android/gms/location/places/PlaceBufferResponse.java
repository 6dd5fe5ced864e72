// Stand-in for Google Play services places' PlaceBufferResponse (Google's place search and its
// host, Google Play services on a device, are not here): the places getPlaceById found.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Releasable;

import java.util.ArrayList;
import java.util.List;

public class PlaceBufferResponse implements Releasable {

    private final List<Place> places;

    PlaceBufferResponse(List<Place> places) {
        this.places = new ArrayList<>(places);
    }

    public Place get(int position) {
        return places.get(position);
    }

    @Override
    public void release() {
        places.clear();
    }
}
