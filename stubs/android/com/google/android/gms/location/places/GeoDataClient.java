// Stand-in for Google Play services places' GeoDataClient (Google's place search and its host,
// Google Play services on a device, are not here): predictions come from the platform Geocoder
// (fed by Robolectric's shadow in tests: the field "geocoder" of Places.getGeoDataClient(app)),
// kept to the caller's bounds and country; a place id carries the place's "latitude,longitude".
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoDataClient {

    private static final int MAX_RESULTS = 10;

    final Context context;
    private final Geocoder geocoder;

    GeoDataClient(Context context) {
        this.context = context;
        this.geocoder = new Geocoder(context);
    }

    /** Addresses matching query, inside bounds and filter's country when given. */
    @SuppressWarnings("deprecation")
    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(
            final String query, final LatLngBounds bounds, final AutocompleteFilter filter) {
        final TaskCompletionSource<AutocompletePredictionBufferResponse> source = new TaskCompletionSource<>();
        if (!Geocoder.isPresent()) {
            source.setException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "No geocoder on this device")));
        } else if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    source.trySetResult(predictions(addresses, query, bounds, filter));
                }

                @Override
                public void onError(String errorMessage) {
                    source.trySetException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, errorMessage)));
                }
            });
        } else {
            try {
                source.setResult(predictions(geocoder.getFromLocationName(query, MAX_RESULTS), query, bounds, filter));
            } catch (IOException e) {
                source.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
            }
        }
        return source.getTask();
    }

    /** The places named by ids from getAutocompletePredictions. */
    public Task<PlaceBufferResponse> getPlaceById(String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds) {
            final LatLng latLng;
            try {
                String[] parts = placeId.split(",");
                latLng = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            } catch (RuntimeException e) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Unknown place id: " + placeId)));
            }
            places.add(new Place() {
                @Override
                public LatLng getLatLng() {
                    return latLng;
                }
            });
        }
        return Tasks.forResult(new PlaceBufferResponse(places));
    }

    private static AutocompletePredictionBufferResponse predictions(List<Address> addresses, String query,
                                                                   LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                if (!address.hasLatitude() || !address.hasLongitude()) continue;
                // Addresses outside bounds are dropped in this stub, while the library uses bounds
                // only to bias its results and may still return places beyond them.
                if (bounds != null && !inside(bounds, address.getLatitude(), address.getLongitude())) continue;
                if (filter != null && filter.country != null && !filter.country.equalsIgnoreCase(address.getCountryCode())) continue;
                predictions.add(new Prediction(address, query));
            }
        }
        return new AutocompletePredictionBufferResponse(predictions);
    }

    private static boolean inside(LatLngBounds bounds, double latitude, double longitude) {
        if (latitude < bounds.southwest.latitude || latitude > bounds.northeast.latitude) return false;
        double west = bounds.southwest.longitude, east = bounds.northeast.longitude;
        return west <= east ? longitude >= west && longitude <= east : longitude >= west || longitude <= east;
    }

    /** "Primary, secondary" split at the address's first comma. */
    private static final class Prediction implements AutocompletePrediction {

        private final String placeId;
        private final String primary;
        private final String secondary;
        private final String query;

        Prediction(Address address, String query) {
            this.placeId = address.getLatitude() + "," + address.getLongitude();
            String full = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            if (full == null) {
                StringBuilder joined = new StringBuilder();
                for (String part : new String[]{address.getFeatureName(), address.getLocality(),
                        address.getAdminArea(), address.getCountryName()}) {
                    if (part != null && !part.isEmpty() && joined.indexOf(part) < 0) {
                        if (joined.length() > 0) joined.append(", ");
                        joined.append(part);
                    }
                }
                full = joined.toString();
            }
            // The split into primary and secondary text is made here at the first ", " of the
            // address, e.g. "Calle Mayor 1, Logroño, Spain" gives "Calle Mayor 1" and "Logroño,
            // Spain"; the library takes both parts as its service returns them.
            int comma = full.indexOf(", ");
            this.primary = comma < 0 ? full : full.substring(0, comma);
            this.secondary = comma < 0 ? "" : full.substring(comma + 2);
            this.query = query;
        }

        @Override
        public CharSequence getFullText(CharacterStyle matchStyle) {
            return styled(secondary.isEmpty() ? primary : primary + ", " + secondary, matchStyle);
        }

        @Override
        public CharSequence getPrimaryText(CharacterStyle matchStyle) {
            return styled(primary, matchStyle);
        }

        @Override
        public CharSequence getSecondaryText(CharacterStyle matchStyle) {
            return styled(secondary, matchStyle);
        }

        @Override
        public String getPlaceId() {
            return placeId;
        }

        @Override
        public AutocompletePrediction freeze() {
            return this; // already immutable
        }

        @Override
        public boolean isDataValid() {
            return true;
        }

        /** Marks each occurrence of each word of the query with the style. */
        private CharSequence styled(String text, CharacterStyle style) {
            if (style == null || query == null) return text;
            SpannableString spannable = new SpannableString(text);
            String lower = text.toLowerCase(Locale.ROOT);
            // Every occurrence of each query word is styled here, even inside longer words,
            // whereas the library styles the ranges its service reports as matched.
            for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                for (int at = lower.indexOf(word); at >= 0 && at + word.length() <= text.length();
                     at = lower.indexOf(word, at + word.length())) {
                    spannable.setSpan(CharacterStyle.wrap(style), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spannable;
        }
    }
}
