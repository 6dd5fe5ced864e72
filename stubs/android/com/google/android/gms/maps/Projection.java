// Stand-in for Google Play services maps' Projection (the maps library and its host, Google Play
// services on a device, are not here): Web-Mercator math over a snapshot of the camera and the
// map view's size.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE_DP = 256; // width of the whole world at zoom 0, in dp
    private static final double MAX_LAT = 85.05112878;

    private final double world;   // world width in px at this zoom
    private final double centerX; // camera target in world px
    private final double centerY;
    private final int width;      // map view size in px
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.world = TILE_DP * density * Math.pow(2, zoom);
        this.centerX = x(target.longitude) * world;
        this.centerY = y(target.latitude) * world;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, height);
        LatLng farRight = fromScreen(width, 0);
        LatLngBounds bounds = width >= world
                // The view shows the whole width of the world.
                ? new LatLngBounds(new LatLng(nearLeft.latitude, -180), new LatLng(farRight.latitude, 179.999999))
                : new LatLngBounds(nearLeft, farRight);
        return new VisibleRegion(bounds);
    }

    /** Screen px (view coordinates) to LatLng. */
    LatLng fromScreen(double screenX, double screenY) {
        double worldX = centerX + screenX - width / 2.0;
        double worldY = centerY + screenY - height / 2.0;
        return new LatLng(lat(worldY / world), worldX / world * 360 - 180);
    }

    /** LatLng to screen px, taking the copy of the world nearest the camera. */
    PointF toScreen(LatLng point) {
        double dx = x(point.longitude) * world - centerX;
        while (dx > world / 2) dx -= world;
        while (dx < -world / 2) dx += world;
        double dy = y(point.latitude) * world - centerY;
        return new PointF((float) (dx + width / 2.0), (float) (dy + height / 2.0));
    }

    /** Longitude to a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a fraction of the world's height, 0 at the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Fraction of the world's height back to latitude. */
    static double lat(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
