/*
 * Robolectric tests for the contact filter screen, checking what it returns as "filterPartner" and
 * which inputs it refuses. setUp logs into OdooTestServer and points the geocoder inside the
 * Places client at a single Logroño address. Each test then opens the activity with an optional
 * previous ContactSearchParams, fills its views and presses the toolbar apply item. The helpers
 * all read the shared activity field, so open must run before view, text, pick or apply. pick
 * drives the autocompletes through their real asynchronous filter, which WorkerThreadFilter keeps
 * off the main thread.
 */
package es.cylevel.odoocrm.contact.searchcontacts;

import static es.cylevel.odoocrm.contact.contactslist.ContactsListActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.angads25.toggle.widget.LabeledSwitch;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Locale;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;

/** The filter form, what it hands back as "filterPartner", and its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkerThreadFilter.class)
public class SearchContactsActivityTest {

    @After
    public void settle() {
        // Runs after every test, failing ones included, so the server helper is settled before the
        // next test logs in again.
        OdooTestServer.settle();
    }

    private Context context;
    private SearchContactsActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The session must exist before any activity is built, because every test builds its
        // activity after setUp.
        OdooTestServer.logIn(context);
        Address logrono = new Address(new Locale("es", "ES"));
        logrono.setAddressLine(0, "Logroño, La Rioja, España");
        logrono.setCountryCode("ES");
        logrono.setLatitude(42.4627);
        logrono.setLongitude(-2.445);
        // The geocoder is private to the GeoDataClient, so it is read by reflection. Its shadow
        // then answers getFromLocation with logrono, which is the address and LatLng that the
        // picked place later hands back.
        Geocoder geocoder = ReflectionHelpers.getField(Places.getGeoDataClient(context), "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(logrono));
    }

    /**
     * A null previous still puts the "previous_contact_filters" key in the intent, with a null
     * value. setup() takes the activity through its lifecycle up to resumed, so the menu can be
     * clicked straight away.
     */
    private SearchContactsActivity open(ContactSearchParams previous) {
        Intent intent = new Intent(context, SearchContactsActivity.class)
                .putExtra("previous_contact_filters", previous);
        activity = Robolectric.buildActivity(SearchContactsActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * The cast to T is unchecked, so a wrong view type at the call site fails only when the result
     * is used.
     */
    private <T extends android.view.View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Types into an autocomplete and picks its first suggestion. */
    private void pick(int id, String typed) {
        // setText starts the adapter's filter on a worker thread. The first waitFor then polls
        // until suggestions have been published back on the main looper.
        AutoCompleteTextView input = view(id);
        input.setText(typed);
        waitFor(() -> suggestions(input) > 0);
        // onItemClick needs an AdapterView parent. This ListView shares the autocomplete's
        // adapter, so position 0 resolves to the same first suggestion.
        ListView list = new ListView(activity);   // as tapping the first row of the drop-down
        list.setAdapter(input.getAdapter());
        // The false argument writes the suggestion's text without filtering again, just as
        // selecting a drop-down row does before the listener runs.
        input.setText(((Filterable) input.getAdapter()).getFilter()
                .convertResultToString(input.getAdapter().getItem(0)), false);
        input.getOnItemClickListener().onItemClick(list, null, 0, 0);
        // A condition that is already true gives whatever the click listener queued one pass
        // through waitFor before the test reads the form.
        waitFor(() -> true);
    }

    /** The places adapter has no list (and no count) until its first suggestions arrive. */
    private static int suggestions(AutoCompleteTextView input) {
        try {
            // getCount throws before the first results arrive. Counting that as 0 keeps waitFor
            // polling instead of failing the test.
            return input.getAdapter().getCount();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * Returns null in two different cases: validation refused and the screen stays open, or the
     * screen finished with a null filter. Callers tell the two apart with isFinishing.
     */
    private ContactSearchParams apply() {
        shadowOf(activity).clickMenuItem(R.id.icon_apply_partner_filter_toolbar);
        if (!activity.isFinishing()) {
            return null;
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getParcelableExtra("filterPartner");
    }

    @Test
    public void everyFieldOfTheFormIsHandedBack() {
        open(null);
        ((TextView) view(R.id.partnerNameFilterPartners)).setText("Jorge");
        ((TextView) view(R.id.industryNameFilterPartners)).setText("Vinos");
        ((TextView) view(R.id.phoneFilterPartners)).setText("666");
        pick(R.id.placeFilterPartners, "Logroño");
        ((SeekBar) view(R.id.seekBarRadiusFilterPartner)).setProgress(5);
        assertEquals("A menos de 5 km", text(R.id.textViewRadiusPartnerFilter));
        ((Spinner) view(R.id.customerTypeSpinnerFilterPartners)).setSelection(3);
        ((LabeledSwitch) view(R.id.contacts_with_open_opportunities_switch)).setOn(true);

        ContactSearchParams params = apply();
        assertEquals("Jorge", params.getPartnerName());
        assertEquals("Vinos", params.getIndustryName());
        assertEquals("666", params.getPhone());
        assertEquals("Logroño, La Rioja, España", params.getPlace());
        assertEquals(new LatLng(42.4627, -2.445), params.getUserLocation());
        assertEquals(5.0, params.getDistance(), 0);
        assertEquals(ContactTypeFilter.ContactType.INDIVIDUAL_CUSTOMER, params.getContactType());
        assertEquals("Particulares clientes", params.getContactTypeFilter().toString());
        assertTrue(params.isWithOpenOpportunities());
    }

    @Test
    public void anUntouchedFormHandsBackNoFilter() {
        open(null);
        assertEquals("A cualquier distancia", text(R.id.textViewRadiusPartnerFilter));
        assertEquals("Todos", ((Spinner) view(R.id.customerTypeSpinnerFilterPartners)).getSelectedItem().toString());
        assertNull(apply());
        // The result intent carries the key even though its value is null: an empty form finishes
        // with no filter rather than being refused.
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("filterPartner"));
    }

    @Test
    public void aPlaceMustBeASuggestionAndNeedsARadius() {
        open(null);
        ((TextView) view(R.id.placeFilterPartners)).setText("Logroño");
        assertNull(apply());
        assertEquals(context.getString(R.string.required_place_suggested_by_Google_search_contacts),
                ShadowToast.getTextOfLatestToast());

        // Once a suggestion is picked, a radius of 0 is refused instead.
        pick(R.id.placeFilterPartners, "Logroño");
        assertNull(apply());
        assertEquals(context.getString(R.string.required_distance_search_contacts),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // clearing the field drops the picked place, so radius 0 is accepted again
        activity.findViewById(R.id.ic_delete_place_filters).performClick();
        // apply returns null here but the screen finishes, so the refusal has gone and no filter
        // is returned.
        assertNull(apply());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPickedPartnerFillsAndLocksTheFormUntilDeleted() {
        open(null);
        pick(R.id.placeFilterPartners, "Logroño");   // its place gives way to the partner's address
        pick(R.id.partnerNameFilterPartners, "Bodegas Rioja");
        // The partner's details arrive asynchronously after the pick, so the test waits for the
        // phone field to fill.
        waitFor(() -> !text(R.id.phoneFilterPartners).isEmpty());

        assertEquals("Bodegas Rioja Alta S.A.", text(R.id.partnerNameFilterPartners));
        assertEquals("Vinos y bodegas", text(R.id.industryNameFilterPartners));
        assertEquals("941 20 11 22", text(R.id.phoneFilterPartners));
        assertEquals("Logroño, Avenida de Burgos 12", text(R.id.placeFilterPartners));
        for (int id : new int[]{R.id.industryNameFilterPartners, R.id.phoneFilterPartners,
                R.id.placeFilterPartners, R.id.customerTypeSpinnerFilterPartners,
                R.id.contacts_with_open_opportunities_switch}) {
            // Every other field stays disabled while a partner is picked, so only its name can be
            // changed.
            assertFalse(activity.findViewById(id).isEnabled());
        }

        // the partner's address is plain text, accepted without a place suggestion
        ContactSearchParams params = apply();
        assertEquals("Bodegas Rioja Alta S.A.", params.getPartnerName());
        assertEquals("941 20 11 22", params.getPhone());
        // The distance stays 0 here, yet apply is accepted, unlike a picked place with a 0 radius.
        assertEquals(0.0, params.getDistance(), 0);
    }

    @Test
    public void deleteClearsTheForm() {
        open(null);
        pick(R.id.placeFilterPartners, "Logroño");
        ((TextView) view(R.id.partnerNameFilterPartners)).setText("Jorge");
        ((TextView) view(R.id.phoneFilterPartners)).setText("666");
        ((Spinner) view(R.id.customerTypeSpinnerFilterPartners)).setSelection(3);
        ((LabeledSwitch) view(R.id.contacts_with_open_opportunities_switch)).setOn(true);

        // The delete item resets everything: texts emptied and re-enabled, spinner back to 0,
        // switch off.
        shadowOf(activity).clickMenuItem(R.id.icon_delete_partner_filter_toolbar);
        for (int id : new int[]{R.id.partnerNameFilterPartners, R.id.industryNameFilterPartners,
                R.id.phoneFilterPartners, R.id.placeFilterPartners}) {
            assertEquals("", text(id));
            assertTrue(activity.findViewById(id).isEnabled());
        }
        assertEquals(0, ((Spinner) view(R.id.customerTypeSpinnerFilterPartners)).getSelectedItemPosition());
        assertFalse(((LabeledSwitch) view(R.id.contacts_with_open_opportunities_switch)).isOn());
        // After clearing, apply finishes with no filter, as an untouched form does.
        assertNull(apply());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reopeningShowsThePreviousFilters() {
        ContactSearchParams previous = new ContactSearchParams();
        previous.setPartnerName("Talleres");
        previous.setIndustryName("Industria");
        previous.setPhone("941");
        previous.setPlace("Logroño, La Rioja, España");
        previous.setUserLocation(new LatLng(42.4627, -2.445));
        previous.setDistance(7);
        // The stored label "otro" is not what the spinner shows: it selects its item by
        // ContactType and displays its own label.
        previous.setContactTypeFilter(new ContactTypeFilter(ContactTypeFilter.ContactType.COMPANY_NOT_CUSTOMER, "otro"));
        previous.setWithOpenOpportunities(true);
        open(previous);

        assertEquals("Talleres", text(R.id.partnerNameFilterPartners));
        assertEquals("Industria", text(R.id.industryNameFilterPartners));
        assertEquals("941", text(R.id.phoneFilterPartners));
        assertEquals(7, ((SeekBar) view(R.id.seekBarRadiusFilterPartner)).getProgress());
        assertEquals("Empresas no clientes",
                ((Spinner) view(R.id.customerTypeSpinnerFilterPartners)).getSelectedItem().toString());
        assertTrue(((LabeledSwitch) view(R.id.contacts_with_open_opportunities_switch)).isOn());

        // applied again unchanged, the picked place and its coordinates go back
        ContactSearchParams again = apply();
        // The place was never re-picked, so the reopened screen must carry the previous place and
        // coordinates through to the new result.
        assertEquals("Logroño, La Rioja, España", again.getPlace());
        assertEquals(new LatLng(42.4627, -2.445), again.getUserLocation());
    }
}
