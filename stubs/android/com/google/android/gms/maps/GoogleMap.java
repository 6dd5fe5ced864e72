// Stand-in for Google Play services maps' GoogleMap (the maps library and its host, Google Play
// services on a device, are not here): nothing is drawn; it keeps the camera, markers and
// listeners, answers the projection from the camera and the view's size, turns taps on its view
// into marker/map clicks and shows a my-location button.
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final FrameLayout view;
    private final ImageButton myLocationButton;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();

    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private float downX = -1, downY = -1;

    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    private final Runnable cameraIdle = new Runnable() {
        @Override
        public void run() {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        }
    };

    GoogleMap(FrameLayout mapView) {
        view = mapView;
        view.setClickable(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                }
                return false; // the view's own click handling turns a tap into onClick below
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click without a touch (performClick) taps the centre.
                float x = downX >= 0 ? downX : v.getWidth() / 2f;
                float y = downY >= 0 ? downY : v.getHeight() / 2f;
                downX = downY = -1;
                onTap(x, y);
            }
        });
        myLocationButton = new ImageButton(view.getContext());
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyLocationButton();
            }
        });
        int margin = Math.round(12 * density());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        params.setMargins(margin, margin, margin, margin);
        view.addView(myLocationButton, params);
    }

    /** Nothing is drawn, so any style is accepted. */
    public boolean setMapStyle(MapStyleOptions style) {
        // The real map returns false when it finds problems in the style, but here every style,
        // even one that could not be parsed, gives true.
        return true;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check here; the real map throws SecurityException when the app
        // holds neither location permission.
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** Moves at once (there is no animation); the camera-idle listener follows as after a move. */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight(), density());
    }

    void updateMyLocationButton() {
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.myLocationButtonEnabled
                ? View.VISIBLE : View.GONE);
    }

    /** Sets the camera, then calls the camera-idle listener on the main thread. */
    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            fit(update.bounds, update.padding);
        } else {
            target = update.target;
            if (!Float.isNaN(update.zoom)) zoom = clampZoom(update.zoom);
        }
        mainHandler.post(cameraIdle);
    }

    /** Centres the bounds and takes the largest zoom at which they fit in the view less padding. */
    private void fit(LatLngBounds bounds, int padding) {
        int width = view.getWidth(), height = view.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                    + "Most likely, layout has not yet occurred for the map view.");
        }
        double west = bounds.southwest.longitude;
        double lngSpan = bounds.northeast.longitude - west;
        if (lngSpan < 0) lngSpan += 360; // the bounds cross the 180th meridian
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double base = Projection.TILE_DP * density();
        double zoomX = lngSpan > 0 ? log2(Math.max(1, width - 2 * padding) / (lngSpan / 360 * base)) : MAX_ZOOM;
        double zoomY = south > north ? log2(Math.max(1, height - 2 * padding) / ((south - north) * base)) : MAX_ZOOM;
        zoom = clampZoom((float) Math.min(zoomX, zoomY));
        target = new LatLng(Projection.lat((north + south) / 2), west + lngSpan / 2);
    }

    /** A tap on the topmost marker under it (icon above its point), else on the map. */
    private void onTap(float x, float y) {
        Projection projection = getProjection();
        float halfWidth = 24 * density(), iconHeight = 48 * density(), below = 8 * density();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF point = projection.toScreen(marker.getPosition());
            if (Math.abs(x - point.x) <= halfWidth && y <= point.y + below && y >= point.y - iconHeight) {
                // The listener's result is ignored and nothing more happens. On the real map, a
                // false result or no listener lets the default behaviour run: the camera moves to
                // the marker and its info window opens.
                if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreen(x, y));
    }

    /** Unconsumed, the real button centres the camera on the device's location. */
    private void onMyLocationButton() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        LocationServices.getFusedLocationProviderClient(view.getContext()).getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            apply(new CameraUpdate(new LatLng(location.getLatitude(), location.getLongitude()), Float.NaN));
                        }
                    }
                });
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
