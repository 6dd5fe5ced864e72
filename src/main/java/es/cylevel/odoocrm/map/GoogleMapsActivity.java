package es.cylevel.odoocrm.map;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.contact.info.ContactInfoActivity;
import es.cylevel.odoocrm.contact.searchcontacts.ContactSearchParams;
import es.cylevel.odoocrm.contact.searchcontacts.SearchContactsActivity;
import es.cylevel.odoocrm.exceptions.ErrorResponseOdooException;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.models.PartnerIndustry;
import es.cylevel.odoocrm.models.PartnerRepository;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.partner.PartnerUtils;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.utils.PermissionHelper;
import es.cylevel.odoocrm.utils.ValidationUtils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Map screen that shows Odoo partners as markers. Three AsyncTasks load data: a nearby or filter
 * search, a search of the visible area, and the details of one tapped partner. Each is kept in a
 * field so a newer request or a lifecycle event can cancel it. All of them assume map has been set
 * by onMapReady.
 */
public class GoogleMapsActivity extends AppCompatActivity implements LocationListener,
        ActivityCompat.OnRequestPermissionsResultCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback {

    /**
     * Besides allowing cancellation, showPartnersOnMap fits the camera only while this is
     * non-null. A filter search therefore zooms to its results, while area searches, which run
     * with it cleared, leave the camera where the user put it.
     */
    private GoogleMapsActivity.FilterPartnersTask filterTask;
    private GoogleMapsActivity.AreaPartnersTask areaTask;
    private PartnerInfoTask partnerTask;

    private GoogleMap map; // Null until the map is ready.
    private Location lastLocation;
    private LocationManager locationManager;

    private View appliedFiltersLayout, partnerCardLayout;
    private CardView partnerCard;
    private ImageView partnerLogo;
    private ProgressBar progressBar;
    private TextView deleteFiltersText;

    private ContactSearchParams filters;
    private Partner selectedPartner;

    /**
     * loadingFilters is set when the map becomes ready and cleared once the current filter search
     * ends, whether it succeeds, fails or is cancelled. Until then onCameraIdle starts no area
     * searches. filtersApplied makes area searches reuse filters instead of searching the bare
     * rectangle.
     */
    private boolean filtersApplied, loadingFilters;

    private AppPreferences session;

    /**
     * Flag indicating whether a requested permission has been denied. After the dialog
     * is shown in {@link #onResumeFragments} to inform the user.
     */
    private boolean permissionDenied = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_maps);
        session = AppPreferences.getInstance(getApplicationContext());

        bindViews();
        setupToolbar();

        locationManager = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);

        // Try to obtain the map from the SupportMapFragment.
        SupportMapFragment fragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                        R.id.map);
        // map stays null until onMapReady runs from this call. Everything that touches the map has
        // to happen there or later.
        fragment.getMapAsync(this);

        setupPhoneClick();
        setupClearFilters();

        setupCardClick();
        setupClearFilters();
    }

    /**
     * Método para vincular vistas con sus referencias
     */
    private void bindViews() {
        appliedFiltersLayout = findViewById(R.id.layoutAppliedFilters);
        partnerCardLayout = findViewById(R.id.cardViewPartnerMapLayout);
        partnerCard = findViewById(R.id.cardViewPartnerMap);
        partnerLogo = findViewById(R.id.logoPartnerCard);
        progressBar = findViewById(R.id.progressBarMap);
        deleteFiltersText = findViewById(
                R.id.textViewDeleteFiltersMap);
    }

    /**
     * Metodo para configurar el toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_map);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: // Navegación para atrás "Up"
                finish();
                return true;
            case R.id.action_filter_map:
                // The card would show a partner from the previous result set, so it is hidden
                // before the search screen opens.
                hidePartnerCard();
                openSearchFilters();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Link teléfono para marcar.
     */
    private void setupPhoneClick() {
        final TextView phoneView = findViewById(R.id.phonePartnerCard);
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phoneNumber = phoneView.getText().toString();
                if (ValidationUtils.isNumeric(phoneNumber)) {
                    // Si hay número y es numérico creamos el intent para llamar al contacto
                    PartnerUtils.dialPhone(phoneNumber,
                            GoogleMapsActivity.this);
                } else {
                    Toast.makeText(GoogleMapsActivity.this,
                            R.string.partner_without_phone, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Método para abrir la actividad donde se buscan los contactos
     * con los parámetros
     */
    public void openSearchFilters() {
        // Abrir la actividad para buscar contactos
        Intent intent = new Intent(this, SearchContactsActivity.class);
        // filters is null on the first open and otherwise holds the last criteria returned by the
        // search screen.
        intent.putExtra("previous_contact_filters", filters);
        // Request code 1 is the one onActivityResult matches.
        startActivityForResult(intent, 1);
    }

    /**
     * Metodo para abrir la actividad ContactInfoActivity desde la tarjeta
     * mostrada al selecionar un marcador
     */
    private void setupCardClick() {
        partnerCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedPartner is set by PartnerInfoTask, so the card does nothing until a
                // marker's details have loaded.
                if (selectedPartner != null) {
                    Intent intent =
                            new Intent(GoogleMapsActivity.this,
                                    ContactInfoActivity.class);
                    intent.putExtra("PARTNER_ID_SHEET", selectedPartner.getId());
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Quitar filtros aplicados.
     */
    private void setupClearFilters() {
        appliedFiltersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the markers and the flag are reset. filters keeps its value and is still
                // handed to the search screen and to later area tasks, which ignore it while
                // filtersApplied is false.
                clearMarkers();
                filtersApplied = false;
                appliedFiltersLayout.setVisibility(View.GONE);
                Toast.makeText(GoogleMapsActivity.this,
                        GoogleMapsActivity.this.getResources().getString(R.string.deleted_contact_filters_map),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Method to handle the result of the Activity which show the filters
     * when it is closed. Here the results are checked and the query is executed.
     *
     * @param requestCode Identifies the answer
     * @param resultCode  Identifies the result of the action
     * @param data        Data contains the result of the Activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Almacenar parámetros de búsqueda
                    filters = data.getParcelableExtra("filterPartner");
                    // Cancelar los threads que esten en ejecución que sean de búsqueda
                    cancelPartnerTask();
                    // All three tasks are cancelled first, so an older area or detail result
                    // cannot land after this search and overwrite its markers or card.
                    cancelFilterTask();
                    cancelAreaTask();
                    // true marks the search as user-filtered. On completion it shows the
                    // applied-filters banner, or a toast when nothing matched.
                    filterTask = new FilterPartnersTask(this, true);
                    filterTask.execute(filters);
                }
                break;
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * This is where we can add markers or lines, add listeners or move the camera.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        // This raw style resource is applied before any of our own markers are added.
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.no_default_markers_google_map_style));

        // The listeners are registered here rather than in onCreate because the map object only
        // exists from this point.
        map.setOnCameraIdleListener(this);
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);
        // Camera-idle events are ignored until the first filter search completes. The initial
        // camera move therefore starts no area search that would race it.
        loadingFilters = true;

        checkLocationPermission();
    }

    /**
     * Check for a granted permission of the location.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is what onRequestPermissionsResult checks. After a grant it calls
            // back into this method, which then takes the granted branch.
            PermissionHelper
                    .requestPermission(this, 1, ACCESS_FINE_LOCATION, true);
        } else {
            // Access to the location has been granted to the app.
            if (map != null) {
                map.setMyLocationEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.setOnMyLocationButtonClickListener(this);
                // This starts the first nearby search, provided a location comes back.
                fetchLastLocation(); // We obtain the last location
            }
        }
    }

    /**
     * Função para obter a última posição conhecida. A obtenção
     * da última posição conhecida não é muito fiável pois poderá ser
     * null.
     */
    public void fetchLastLocation() {
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        Task<Location> lastLocationTask = fusedLocationProviderClient.getLastLocation();

        lastLocationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
            @Override
            public void onComplete(@NonNull Task<Location> task) {
                // The flag ends up true only if a non-null location was stored in lastLocation. A
                // last known location can be missing even when the request itself finishes.
                boolean completedWithResult = task.isSuccessful();
                if (completedWithResult) {
                    lastLocation = task.getResult();
                    completedWithResult = lastLocation != null;
                }
                if (completedWithResult) {
                    // This search is centred on the device with distance 1000.0 and passes through
                    // searchNearby.
                    ContactSearchParams params =
                            new ContactSearchParams(new LatLng(lastLocation.getLatitude(),
                                    lastLocation.getLongitude()), 1000.0);
                    searchNearby(params);
                } else {
                    Toast.makeText(GoogleMapsActivity.this,
                            getResources().getString(R.string.no_location_map),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Remover actualizaciones de posicion.
     */
    private void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Method to move the map according to the coordinates and a zoom level.
     *
     * @param latitude  to move the map.
     * @param longitude to move the map.
     * @param zoom      to move the map.
     */
    private void moveCamera(double latitude, double longitude, float zoom) {
        map.animateCamera(CameraUpdateFactory
                .newLatLngZoom(new LatLng(latitude, longitude), zoom));
    }

    /**
     * Method to search close partners with the gps and clearing the filters.
     *
     * @param params search params for filters
     */
    public void searchNearby(ContactSearchParams params) {
        // This falls back to lastLocation, so that must already be non-null whenever params
        // carries no location.
        if (params.getUserLocation() == null)
            params.setUserLocation(new LatLng(lastLocation.getLatitude(),
                    lastLocation.getLongitude()));
        // Zoom 13 is used for nearby searches. The filter search that follows fits the camera to
        // its results if it finds any.
        moveCamera(params.getUserLocation().latitude,
                params.getUserLocation().longitude,
                13);

        cancelFilterTask();
        // false means no applied-filters banner and no "not found" toast. Only a previous filter
        // task is cancelled here, and area or detail tasks keep running.
        filterTask = new FilterPartnersTask(this, false);
        filterTask.execute(params);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        PermissionHelper.showGpsDialogIfDisabled(locationManager, this);

        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper
                    .requestPermission(this, 1, ACCESS_FINE_LOCATION, true);
        } else {
            // Access to the location has been granted to the app.
            filtersApplied = false;
            fetchLastLocation(); // We obtain the last location
        }

        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        hidePartnerCard();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // 1 is the code used by every requestPermission call in this class.
        if (requestCode
                != 1) {
            return;
        }

        if (PermissionHelper.isPermissionGranted(permissions, grantResults,
                ACCESS_FINE_LOCATION)) {
            // Enable the my location layer if the permission has been granted.
            checkLocationPermission();
        } else {
            // Display the missing permission error dialog when the fragments resume.
            permissionDenied = true;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (permissionDenied) {
            // Permission was not granted, display error dialog.
            showPermissionDialog();
            // The flag is reset so the dialog appears once per denial and not on every resume.
            permissionDenied = false;
        }
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    private void showPermissionDialog() {
        PermissionHelper.PermissionDeniedDialog
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * When the activity is paused we cancel the tasks
     */
    @Override
    protected void onPause() {
        // The same cancellation runs again in onStop. The cancel helpers skip null and finished
        // tasks, so repeating them is harmless.
        super.onPause();
        cancelFilterTask();
        cancelPartnerTask();
        cancelAreaTask();
        stopLocationUpdates();
    }

    /**
     * When the activity is stopped we cancel the tasks
     */
    @Override
    protected void onStop() {
        super.onStop();
        cancelFilterTask();
        cancelPartnerTask();
        cancelAreaTask();
        stopLocationUpdates();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        cancelPartnerTask();
        // createMarker tags every marker with its partner's id as an Integer, which this cast
        // relies on.
        partnerTask = new PartnerInfoTask(this,
                (Integer) marker.getTag());

        // Start the AsyncTask
        partnerTask.execute();
        // Returning true consumes the click, so the map's default marker behaviour does not run
        // and only the partner card is shown.
        return true;
    }

    private Marker createMarker(Partner partner, int resource) {
        Marker markerTemp =
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(partner.getLatitude(),
                                partner.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(resource)));
        // The tag carries the partner id to onMarkerClick, which loads the full details on demand.
        // Markers are built from id, coordinates and is_customer only.
        markerTemp.setTag(partner.getId());
        return markerTemp;

    }

    /**
     * Method that creates all the markers showing the partners and adjust the camera
     *
     * @param partners that we want to show on the map
     */
    private void showPartnersOnMap(List<Partner> partners) {
        // Create a builder to use it to mark the area our partners are
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Callers pass a non-empty list. LatLngBounds.Builder.build() throws when no point was
        // included.
        for (Partner partner : partners) {
            Marker markerTemp = partner.isCustomer() ?
                    createMarker(partner, R.drawable.ic_marker_is_customer) :
                    createMarker(partner, R.drawable.ic_marker_is_not_customer);
            builder.include(markerTemp.getPosition());
        }

        // Move the camera to the markers position
        LatLngBounds bounds = builder.build();

        // We create a camera update for the bounds without padding
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 0);
        // Only filter searches reach this with filterTask set, since FilterPartnersTask clears it
        // after this call. That keeps area searches from moving the camera, which would raise
        // another camera-idle event.
        if (filterTask != null) {
            map.moveCamera(cu);
        }
    }

    /**
     * Method to clear all the markers from the map
     */
    private void clearMarkers() {
        map.clear();
    }

    /**
     * Method to show only the important partner's information in a card
     *
     * @param partner to be displayed
     */
    private void showPartnerCard(Partner partner) {

        PartnerUtils.applyPartnerIcon(this, partnerLogo, partner);

        TextView name = findViewById(R.id.namePartnerCard);
        name.setText(partner.getName().trim());

        TextView industry = findViewById(R.id.industryPartnerCard);

        PartnerIndustry partnerIndustry = partner.getPartnerIndustry();

        // A missing industry and an industry with no name both show the same placeholder.
        if (partnerIndustry == null)
            industry.setText("Sector no establecido");
        else {
            String partnerIndustryName = partnerIndustry.getName() == null ? "Sector no establecido" : partnerIndustry.getName();
            industry.setText(partnerIndustryName);
        }

        TextView address = findViewById(R.id.addressPartnerCard);

        String street = partner.getStreet().trim();
        String city = partner.getCity().trim();

        // This concatenation serves only the emptiness test. For example, street "" and city ""
        // give "", so the placeholder is shown. Street "Main 1" with city "" is displayed as "Main
        // 1 " with a trailing space.
        String streetAndCity = street + city;

        if (streetAndCity == null || (streetAndCity != null && streetAndCity.isEmpty())) {
            address.setText("Sin dirección");
        } else {
            address.setText(
                    street +
                            " " +
                            city
            );
        }

        String phone = partner.getPhone();
        TextView phoneTextView = findViewById(R.id.phonePartnerCard);

        // A null or empty phone shows a placeholder text. The phone click handler then validates
        // whatever text the view holds.
        if (phone == null || (phone != null && phone.isEmpty())) {
            phoneTextView.setText("Sin teléfono");
        } else {
            phone = phone.trim();
            phoneTextView.setText(phone);
        }

        TextView isCustomer = findViewById(R.id.is_customer_textview);
        // If it's not a customer
        if (!partner.isCustomer()) {
            isCustomer.setTextColor(ContextCompat.getColor(this, R.color.md_grey_500));
            isCustomer.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_is_not_customer_check_partner_card_map, 0);
        } else {
            isCustomer.setTextColor(ContextCompat.getColor(this, R.color.accent));
            isCustomer.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_is_customer_check_partner_card_map, 0);
        }

        partnerCardLayout.setVisibility(View.VISIBLE);
    }

    private void hidePartnerCard() {
        if (partnerCardLayout.getVisibility() == View.VISIBLE)
            partnerCardLayout.setVisibility(View.GONE);
    }

    /**
     * Listener for when the camera has stopped moving and we look for partners in that area
     */
    @Override
    public void onCameraIdle() {
        // Each idle event posts its own delayed search, and every one cancels the area task
        // started before it. After a burst of camera moves, the last bounds therefore win. The
        // bounds are captured when the event arrives, not when the search runs.
        if (!loadingFilters) {
            final LatLngBounds bounds =
                    map.getProjection().getVisibleRegion().latLngBounds;
            // With filters applied the banner stays visible instead and the progress bar is not
            // shown. AreaPartnersTask.onPreExecute still shows it once the task starts.
            if (!filtersApplied) progressBar.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A screen destroyed during the delay starts no search.
                    if (isFinishing() || isDestroyed()) return;
                    // We cancel the task
                    cancelAreaTask();
                    areaTask = new GoogleMapsActivity.AreaPartnersTask(GoogleMapsActivity.this, bounds, filters);
                    areaTask.execute();
                }
            }, 750);
        }
    }

    private void cancelFilterTask() {
        if (filterTask != null && (filterTask.getStatus() != AsyncTask.Status.FINISHED)) {
            filterTask.cancel(true);
        }
    }

    private void cancelPartnerTask() {
        if (partnerTask != null && (partnerTask.getStatus() != AsyncTask.Status.FINISHED)) {
            partnerTask.cancel(true);
        }
    }

    private void cancelAreaTask() {
        if (areaTask != null && (areaTask.getStatus() != AsyncTask.Status.FINISHED)) {
            areaTask.cancel(true);
        }
    }

    /**
     * Represents an asynchronous task used to filter the partners
     */
    static class FilterPartnersTask extends AsyncTask<ContactSearchParams, Void, Boolean> {

        private WeakReference<GoogleMapsActivity> activityRef;
        private OdooConnection connection;
        private ContactSearchParams filters;
        private List<Partner> partners;
        private String errorMessage;
        private boolean fromFilters;

        FilterPartnersTask(GoogleMapsActivity activity, boolean fromFilters) {
            activityRef = new WeakReference<>(activity);
            this.fromFilters = fromFilters;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null) {
                // INVISIBLE hides the map while keeping its size in the layout, unlike GONE.
                activity.findViewById(R.id.map).setVisibility(View.INVISIBLE);
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.appliedFiltersLayout.setVisibility(View.GONE);
            }
        }

        protected Boolean doInBackground(ContactSearchParams... params) {

            // A task cancelled before it starts returns null, which AsyncTask passes to
            // onCancelled(Boolean) instead of onPostExecute.
            if (isCancelled()) return null;
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null) {
                // Get filter
                filters = params[0];
                try {
                    connection = new OdooConnection(activity.session.getUrlCrmOdoo(),
                            activity.session.getDatabaseName(),
                            activity.session.getEmailLogin(),
                            activity.session.getPasswordLogin(),
                            "object");
                    if (filters == null) {
                        // With no filters, the 100 most recently created partners are fetched with
                        // only the fields needed to place markers.
                        partners = PartnerRepository.searchPartners(connection, activity.session.getUidOdoo(), Collections.emptyList(),
                                Arrays.asList("id", "partner_latitude", "partner_longitude", "is_customer"),
                                0, 100, "create_date desc");
                    } else {
                        // If we filter by parameters
                        partners = PartnerRepository.searchPartnersByFilters(filters, connection,
                                activity.session.getUidOdoo(),
                                Arrays.asList("id", "partner_latitude", "partner_longitude", "is_customer"),
                                0,
                                100, "create_date", "desc");
                    }
                    return true;
                } catch (ErrorResponseOdooException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch (MalformedURLException | XMLRPCException e) {
                    // An empty message selects the generic error string in onPostExecute.
                    // Connection and XML-RPC failures are reported to Crashlytics, while Odoo
                    // error responses are shown to the user as they are.
                    errorMessage = "";
                    Crashlytics.logException(e);
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null) {
                connection = null;

                if (success) {
                    activity.loadingFilters = false;
                    activity.findViewById(R.id.map).setVisibility(View.INVISIBLE);
                    activity.progressBar.setVisibility(View.VISIBLE);

                    activity.findViewById(R.id.map).setVisibility(View.VISIBLE);
                    activity.progressBar.setVisibility(View.GONE);

                    // All existing markers, including those from earlier area searches, are
                    // removed before the new results are drawn.
                    activity.clearMarkers();

                    if (partners == null || partners.isEmpty()) {
                        if (fromFilters) {
                            Toast.makeText(activity, R.string.not_found_partners_with_filters, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // This must run before filterTask is cleared below, because the camera is
                        // only fitted while that field is set.
                        activity.showPartnersOnMap(partners);

                        // The banner needs both a user-started search and a non-null filters
                        // object.
                        if (fromFilters && filters != null) {
                            // Changes a text with the parameters, so any filter shows this text
                            activity.filtersApplied = true;
                            activity.deleteFiltersText.setText(R.string.applied_filters_partners);
                            activity.appliedFiltersLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    activity.filterTask = null;
                } else {
                    // A failed search, like a cancelled one, shows the map again and lets area
                    // searches run.
                    clearTaskReference();
                    Toast.makeText(activity, !errorMessage.isEmpty() ? errorMessage : activity.getResources().getString(R.string.error_get_contacts_map), Toast.LENGTH_LONG).show();
                }
                // We can be canceled if the user leaves before we finish
            }
        }

        @Override
        protected void onCancelled() {
            clearTaskReference();
            super.onCancelled();
        }

        /**
         * AsyncTask's default onCancelled(Boolean) also calls onCancelled(), so clearTaskReference
         * runs twice here. The second run finds filterTask no longer pointing at this task and
         * only nulls the connection.
         */
        @Override
        protected void onCancelled(Boolean result) {
            handleCancelled(result);
        }

        protected void handleCancelled(Boolean result) {
            clearTaskReference();
            super.onCancelled(result);
        }

        private void clearTaskReference() {
            GoogleMapsActivity activity = activityRef.get();
            // A newer search may already hold the field; its state is left to it.
            if (activity != null && activity.filterTask == this) {
                activity.filterTask = null;
                // The search failed or was cancelled, for example by a pause: the map is shown
                // again and area searches may run.
                activity.loadingFilters = false;
                activity.findViewById(R.id.map).setVisibility(View.VISIBLE);
                activity.progressBar.setVisibility(View.GONE);
            }
            connection = null;
        }
    }

    /**
     * Represents an asynchronous task used to get the partners in the displayed area (bounds)
     */
    static class AreaPartnersTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<GoogleMapsActivity> activityRef;
        private OdooConnection connection;
        private List<Partner> partners;
        private LatLngBounds bounds;
        private String errorMessage;
        private ContactSearchParams filters;

        AreaPartnersTask(GoogleMapsActivity activity, LatLngBounds bounds, ContactSearchParams filters) {
            activityRef = new WeakReference<>(activity);
            this.bounds = bounds;
            this.filters = filters;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null) activity.progressBar.setVisibility(View.VISIBLE);
        }

        protected Boolean doInBackground(Void... params) {

            if (isCancelled()) return null;
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    connection = new OdooConnection(activity.session.getUrlCrmOdoo(),
                            activity.session.getDatabaseName(),
                            activity.session.getEmailLogin(),
                            activity.session.getPasswordLogin(),
                            "object");
                    if (activity.filtersApplied) {
                        // filters is the same object the activity holds in its field. Setting
                        // bounds and distance here therefore changes the criteria later sent to
                        // the search screen and to later searches. A new object is created only
                        // when none exists yet.
                        if (filters == null) {
                            filters = new ContactSearchParams();
                        }
                        filters.setBounds(bounds);
                        // Distance 0.0 is set together with the bounds, so the rectangle alone
                        // limits the filtered search.
                        filters.setDistance(0.0);
                        partners = PartnerRepository.searchPartnersByFilters(filters, connection,
                                activity.session.getUidOdoo(),
                                Arrays.asList("id", "partner_latitude", "partner_longitude", "is_customer"),
                                0,
                                100,
                                "create_date",
                                "desc");
                    } else {
                        partners = PartnerRepository.searchPartnersInRectangularArea(connection, activity.session.getUidOdoo(), bounds,
                                Arrays.asList("id", "partner_latitude", "partner_longitude", "is_customer"),
                                0, 100, "create_date", "desc");
                    }

                    return true;
                } catch (ErrorResponseOdooException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch (MalformedURLException | XMLRPCException e) {
                    errorMessage = "";
                    Crashlytics.logException(e);
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null) {
                connection = null;
                // Existing markers are removed before the outcome is checked, on failure too.
                activity.clearMarkers();

                if (success) {
                    if (partners != null && !partners.isEmpty()) {
                        // showPartnersOnMap needs a non-empty list, which this check guarantees.
                        activity.showPartnersOnMap(partners);
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.no_contacts_in_area_map), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, !errorMessage.isEmpty() ? errorMessage : activity.getResources().getString(R.string.error_get_contacts_map), Toast.LENGTH_LONG).show();
                }
                activity.areaTask = null; // The task has ended, on failure too, so we can set it as null
                activity.progressBar.setVisibility(View.GONE);
                // We can be canceled if the user leaves before we finish, or if the view
                // changes, so that another AreaTask will execute, for example.
            }
        }

        @Override
        protected void onCancelled() {
            clearTaskReference();
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Boolean result) {
            handleCancelled(result);
        }

        protected void handleCancelled(Boolean result) {
            clearTaskReference();
            super.onCancelled(result);
        }

        private void clearTaskReference() {
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null && activity.areaTask == this) {
                activity.areaTask = null;
            }
            connection = null;
        }
    }

    /**
     * Represents an asynchronous task used to get the partner info
     * When a map partner is clicked we show a card in the screen with the partner popup
     * data like name, street, phone, etc..
     */
    static class PartnerInfoTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<GoogleMapsActivity> activityRef;
        private OdooConnection connection;
        private String errorMessage;
        private int partnerId;
        private Partner partner;

        PartnerInfoTask(GoogleMapsActivity activity, int partnerId) {
            activityRef = new WeakReference<>(activity);
            this.partnerId = partnerId;
        }

        protected Boolean doInBackground(Void... params) {

            if (isCancelled()) return null;
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    connection = new OdooConnection(activity.session.getUrlCrmOdoo(),
                            activity.session.getDatabaseName(),
                            activity.session.getEmailLogin(),
                            activity.session.getPasswordLogin(),
                            "object");
                    // The domain is a single [id, =, partnerId] condition with limit 1 and no sort
                    // order. The list is empty when the partner was deleted or is no longer
                    // readable; otherwise get(0) takes the only record.
                    List<Partner> found = PartnerRepository.searchPartners(connection, activity.session.getUidOdoo(),
                            Collections.singletonList(Arrays.asList(new Object[]{"id", "=", partnerId})),
                            Arrays.asList("id", "name", "industry_id",
                                    "street", "city", "state_id", "phone",
                                    "is_customer", "company_type"),
                            0,
                            1, "");
                    if (found.isEmpty()) {
                        errorMessage = activity.getString(R.string.error_get_contact_data);
                        return false;
                    }
                    partner = found.get(0);
                    activity.selectedPartner = partner;
                    return true;
                } catch (ErrorResponseOdooException e) {
                    errorMessage = e.getMessage();
                    return false;
                } catch (MalformedURLException | XMLRPCException e) {
                    errorMessage = "";
                    Crashlytics.logException(e);
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null) {
                // The field is cleared before the outcome is checked, so a later marker click
                // finds nothing to cancel.
                activity.partnerTask = null;
                connection = null;

                if (success) {
                    activity.showPartnerCard(partner);
                } else {
                    Toast.makeText(activity, !errorMessage.isEmpty() ? errorMessage : activity.getString(R.string.error_get_contacts_map), Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            clearTaskReference();
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Boolean result) {
            handleCancelled(result);
        }

        protected void handleCancelled(Boolean result) {
            clearTaskReference();
            super.onCancelled(result);
        }

        private void clearTaskReference() {
            GoogleMapsActivity activity = activityRef.get();
            if (activity != null && activity.partnerTask == this) {
                activity.partnerTask = null;
            }
            connection = null;
        }
    }
}
