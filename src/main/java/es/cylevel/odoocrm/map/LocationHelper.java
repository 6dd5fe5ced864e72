/*
 * Fetches the device's last known position from the fused location provider and passes it to a
 * caller-supplied callback as a LatLng. requestLastLocation returns at once, and the callback runs
 * later, after the task completes. It runs only when the task succeeded with a non-null location,
 * so a failure or an unknown position produces no call at all.
 */
package es.cylevel.odoocrm.map;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationHelper {

    public interface LocationCallback {
        void onLocationReceived(LatLng location);
    }

    public static void requestLastLocation(Context context,
                                           final LocationCallback callback) {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        Task<Location> lastLocationTask = fusedLocationProviderClient.getLastLocation();
        lastLocationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                if (task.isSuccessful()) {
                    Location location = task.getResult();
                    if (location != null) {
                        // Only latitude and longitude are kept; other details of the Location are
                        // dropped.
                        LatLng userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        callback.onLocationReceived(userLocation);
                    }
                }
            }
        });
    }
}
