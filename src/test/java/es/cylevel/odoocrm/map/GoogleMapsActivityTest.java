/*
 * Robolectric tests for GoogleMapsActivity against OdooTestServer, with location and permissions
 * faked through Robolectric shadows. openInParis grants fine location, sets a last known GPS fix
 * in Paris, opens the screen and normally waits for the first markers. The map and its markers are
 * private, so map(), markerIds() and icon() reach them by reflection through field(), and markers
 * are identified by their Integer partner-id tags. lookAt advances the main looper 750 ms so the
 * delayed area search fires. applyFilter feeds back a filter result the way SearchContactsActivity
 * would. All helpers rely on the controller and activity fields that open sets.
 */
package es.cylevel.odoocrm.map;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static es.cylevel.odoocrm.OdooTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.contact.info.ContactInfoActivity;
import es.cylevel.odoocrm.contact.searchcontacts.ContactSearchParams;
import es.cylevel.odoocrm.contact.searchcontacts.SearchContactsActivity;

/** The map screen against the Odoo stand-in, through the maps and location stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapsActivityTest {

    @After
    public void settle() {
        // Runs after every test so the server helper is settled before the next test logs in.
        OdooTestServer.settle();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GoogleMapsActivity> controller;
    private GoogleMapsActivity activity;

    @Before
    public void logIn() throws Exception {
        // Every test needs a stored session; serverFailureShowsTheGenericError logs in again only
        // to change the password.
        OdooTestServer.logIn(app);
    }

    @Test
    public void lastLocationSearchesWithin1000KmAndShowsMarkersByCustomer() {
        openInParis();

        // Everything with coordinates within 1000 km of Paris: not Madrid (21, 36) nor Sevilla (23),
        // nor partners without coordinates (27, 31, 49) nor the archived one (48).
        Set<Integer> ids = markerIds();
        assertEquals(40, ids.size());
        assertTrue(ids.containsAll(Arrays.asList(1, 9, 22, 24, 28)));
        assertFalse(ids.contains(21) || ids.contains(23) || ids.contains(36) || ids.contains(27)
                || ids.contains(48));
        // The icon is read from the marker's private icon resource, so customers (1) and
        // non-customers (9) are told apart by drawable.
        assertEquals(R.drawable.ic_marker_is_customer, icon(1));
        assertEquals(R.drawable.ic_marker_is_not_customer, icon(9));
        // The camera is fitted to the markers: Barcelona (22) and Burgos (28) are in view.
        assertTrue(visible(41.39, 2.16) && visible(42.34, -3.69));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map).getVisibility());
    }

    @Test
    public void withoutPermissionAsksAndExplainsADenial() {
        open();
        assertEquals(ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered directly with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The explanation dialog is only checked after a pause and resume, the same cycle a real
        // permission prompt puts the activity through.
        controller.pause().resume();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        // Without a location nothing is searched, so no markers appear.
        assertTrue(markerIds().isEmpty());
    }

    @Test
    public void withoutLastLocationSaysSo() {
        // Permission is granted but no last known location is set, which leads to the toast.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        open();
        assertEquals(app.getString(R.string.no_location_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraIdleSearchesTheVisibleArea() {
        openInParis();

        lookAt(42.305, -1.965, 12); // Calahorra: partners 8 and 43
        assertEquals(new TreeSet<>(Arrays.asList(8, 43)), markerIds());

        // An area with no partners clears all markers and shows its own toast.
        lookAt(45, -20, 10); // the Atlantic
        assertTrue(markerIds().isEmpty());
        assertEquals(app.getString(R.string.no_contacts_in_area_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markerTapShowsTheCardThatDialsAndOpensTheContact() {
        openInParis();
        View card = activity.findViewById(R.id.cardViewPartnerMapLayout);

        // tapPartner centres this partner's marker at zoom 19 and taps the middle of the map.
        tapPartner(42.458, -2.461); // 9, Talleres Martínez
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("Talleres Martínez S.L.", text(R.id.namePartnerCard));
        assertEquals("Industria metalúrgica", text(R.id.industryPartnerCard));
        assertEquals("Calle Piqueras 40 Logroño", text(R.id.addressPartnerCard));
        assertEquals("941 25 26 27", text(R.id.phonePartnerCard));

        activity.findViewById(R.id.phonePartnerCard).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The displayed phone "941 25 26 27" is dialled without its spaces.
        assertEquals("tel:941252627", dial.getData().toString());

        activity.findViewById(R.id.cardViewPartnerMap).performClick();
        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals(9, sheet.getIntExtra("PARTNER_ID_SHEET", 0));

        // Tapping the top-left corner, away from any marker, hides the card.
        tap(2, 2); // the map, away from any marker
        assertEquals(View.GONE, card.getVisibility());

        tapPartner(42.457, -2.45); // 33: no industry, no phone
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("Isabel Romero Alonso", text(R.id.namePartnerCard));
        assertEquals("Sector no establecido", text(R.id.industryPartnerCard));
        // Missing industry and phone are replaced by placeholder texts. Tapping the placeholder
        // phone starts nothing and shows a toast.
        assertEquals("Sin teléfono", text(R.id.phonePartnerCard));
        activity.findViewById(R.id.phonePartnerCard).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.partner_without_phone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filterResultShowsBannerAndFiltersTheAreaUntilTheBannerIsTapped() {
        openInParis();
        ContactSearchParams bodegas = new ContactSearchParams();
        bodegas.setPartnerName("Bodegas");
        applyFilter(bodegas);

        // The filter ignores the camera at first: Bodegas partners 1 and 19 are shown wherever
        // they are.
        assertEquals(new TreeSet<>(Arrays.asList(1, 19)), markerIds());
        View banner = activity.findViewById(R.id.layoutAppliedFilters);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.applied_filters_partners), text(R.id.textViewDeleteFiltersMap));

        // Later area searches stay filtered: in Logroño only partner 1 remains, although 9 and 10
        // are also there.
        lookAt(42.4712, -2.4603, 13); // Logroño: only Bodegas Rioja Alta passes the filter
        assertEquals(new TreeSet<>(Arrays.asList(1)), markerIds());

        // Reopening the filter screen passes the active filter back as previous_contact_filters.
        Intent reopened = clickFilter();
        assertEquals("Bodegas", ((ContactSearchParams) reopened
                .getParcelableExtra("previous_contact_filters")).getPartnerName());

        // Tapping the banner drops the filter and its markers. The next area search shows every
        // partner again.
        banner.performClick();
        assertTrue(markerIds().isEmpty());
        assertEquals(View.GONE, banner.getVisibility());
        lookAt(42.4712, -2.4603, 13);
        assertTrue(markerIds().containsAll(Arrays.asList(1, 9, 10)));
    }

    @Test
    public void markerOfAPartnerArchivedSinceItWasDrawnSaysSo() {
        openInParis();
        // A marker for archived partner 48 is added by hand, so the tap has to fetch a partner the
        // server no longer returns.
        map().addMarker(new MarkerOptions().position(new LatLng(42.4662, -2.445))).setTag(48);
        tapPartner(42.4662, -2.445);
        waitFor(() -> app.getString(R.string.error_get_contact_data).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.cardViewPartnerMapLayout).getVisibility());
    }

    @Test
    public void aFilterThatReplacesARunningOneFitsTheCameraToItsResults() {
        openInParis();
        ContactSearchParams bodegas = new ContactSearchParams();
        bodegas.setPartnerName("Bodegas");
        // The first result is delivered without waiting, so the second filter replaces a search
        // that is still running.
        shadowOf(activity).receiveResult(clickFilter(), Activity.RESULT_OK,
                new Intent().putExtra("filterPartner", bodegas));
        ContactSearchParams aceites = new ContactSearchParams();
        aceites.setPartnerName("Aceites");
        applyFilter(aceites);

        // Only the second filter's result is shown, and the camera moves to Sevilla to fit it.
        assertEquals(new TreeSet<>(Arrays.asList(23)), markerIds());
        assertTrue(visible(37.3891, -5.9845)); // Sevilla, out of the first view
    }

    @Test
    public void filterWithoutResultsSaysSoWithoutBanner() {
        openInParis();
        ContactSearchParams none = new ContactSearchParams();
        none.setPartnerName("zzzz");
        applyFilter(none);

        assertEquals(app.getString(R.string.not_found_partners_with_filters), ShadowToast.getTextOfLatestToast());
        assertTrue(markerIds().isEmpty());
        // An empty result keeps the banner hidden and leaves no markers.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAppliedFilters).getVisibility());
    }

    @Test
    public void serverFailureShowsTheGenericError() throws Exception {
        // logIn returns the stored preferences. A wrong password makes every server call fail.
        OdooTestServer.logIn(app).setPasswordLogin("wrong");
        // No markers will ever arrive, so the test waits for the toast instead.
        openInParis(false);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_get_contacts_map), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarMap).getVisibility());
    }

    @Test
    public void leavingDuringTheFirstSearchLeavesTheMapUsableOnReturn() {
        // SERIAL_EXECUTOR runs one task at a time. Blocking it with this latch holds back the
        // activity's first search until the pause has happened.
        CountDownLatch held = new CountDownLatch(1); // keeps the search queued until the pause
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        openInParis(false);
        controller.pause();
        held.countDown();
        controller.resume();
        // Once the latch is released the held search runs; settle lets it finish before the
        // checks.
        OdooTestServer.settle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.map).getVisibility());
        // A camera move still triggers an area search, so leaving mid-search did not block later
        // searches.
        lookAt(42.305, -1.965, 12); // Calahorra: partners 8 and 43
        assertEquals(new TreeSet<>(Arrays.asList(8, 43)), markerIds());
    }

    // ---- helpers ----

    private void open() {
        controller = Robolectric.buildActivity(GoogleMapsActivity.class).setup();
        activity = controller.get();
        // Idling the main looper delivers the map to the activity. Until then map() may be null.
        shadowOf(getMainLooper()).idle(); // the map is handed over
    }

    private void openInParis() {
        openInParis(true);
    }

    private void openInParis(boolean waitForMarkers) {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        paris.setTime(1);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);
        open();
        // Callers that expect no markers pass false; otherwise this would wait for markers that
        // never come.
        if (waitForMarkers) waitFor(() -> !markerIds().isEmpty());
    }

    /** Opens the filter screen and returns its result as SearchContactsActivity does. */
    private void applyFilter(ContactSearchParams params) {
        Intent request = clickFilter();
        // The filter item must start SearchContactsActivity; its result is then faked with
        // RESULT_OK and "filterPartner".
        assertEquals(SearchContactsActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("filterPartner", params));
        // A hidden progress bar marks the end of the search the result started.
        waitFor(() -> activity.findViewById(R.id.progressBarMap).getVisibility() == View.GONE);
    }

    private Intent clickFilter() {
        shadowOf(activity).clickMenuItem(R.id.action_filter_map);
        // getNextStartedActivityForResult consumes the recorded launch, so each call sees the next
        // one.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Moves the camera as a user would and waits for the area search after its delay. */
    private void lookAt(double latitude, double longitude, float zoom) {
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        // The first idle handles the camera move. idleFor then advances the clock 750 ms so the
        // delayed area search is posted.
        shadowOf(getMainLooper()).idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(750));
        waitFor(() -> activity.findViewById(R.id.progressBarMap).getVisibility() == View.GONE);
    }

    /** Centres a marker's position close up (no area search: the delay does not pass) and taps it. */
    private void tapPartner(double latitude, double longitude) {
        // The tap only idles the looper without advancing the clock, so the camera move's delayed
        // search does not fire before the tap.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 19));
        View view = activity.findViewById(R.id.map);
        tap(view.getWidth() / 2f, view.getHeight() / 2f);
    }

    private void tap(float x, float y) {
        View view = activity.findViewById(R.id.map);
        // A down and up at the same point with no time between them make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the click handlers and anything they post run before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private boolean visible(double latitude, double longitude) {
        // Both coordinates must fall between the southwest and northeast corners of the visible
        // region.
        LatLngBounds bounds = map().getProjection().getVisibleRegion().latLngBounds;
        return latitude >= bounds.southwest.latitude && latitude <= bounds.northeast.latitude
                && longitude >= bounds.southwest.longitude && longitude <= bounds.northeast.longitude;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private GoogleMap map() {
        return field(activity, "map");
    }

    private Set<Integer> markerIds() {
        // A TreeSet keeps the ids sorted, and its equals compares by content against the expected
        // TreeSets.
        Set<Integer> ids = new TreeSet<>();
        GoogleMap map = map();
        // Before the map is handed over, map() is null and the result is simply empty.
        if (map != null) {
            for (Object marker : this.<java.util.List<?>>field(map, "markers")) {
                // Every marker tag must be an Integer, or the cast throws.
                ids.add((Integer) ((Marker) marker).getTag());
            }
        }
        return ids;
    }

    private int icon(int partnerId) {
        for (Object marker : this.<java.util.List<?>>field(map(), "markers")) {
            // getTag() returns an Integer, which equals the boxed partnerId when the values match.
            // A marker without a tag would throw here.
            if (((Marker) marker).getTag().equals(partnerId)) {
                // The icon is itself an object whose private resourceId holds the drawable id.
                return this.<Integer>field(field(marker, "icon"), "resourceId");
            }
        }
        throw new AssertionError("no marker for " + partnerId);
    }

    /** The stand-in map keeps its markers as the real one does: out of the API's reach. */
    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass is not found. That lookup failure becomes an AssertionError that fails
            // the test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
