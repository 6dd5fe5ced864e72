/*
 * Drives the opportunity filter screen under Robolectric against the test server that
 * OdooTestServer logs into before each activity is built. The helper pick appends text to an
 * autocomplete field and runs the main looper in 100 ms steps until suggestions arrive. It then
 * calls the field's item listener for the first suggestion. The helper apply presses the toolbar's
 * apply item and reads back the SearchOpportunityFilter that the finished screen returns. One test
 * checks that a picked opportunity fills every field and that delete empties them into an
 * unbounded filter; the other builds a filter from partner, industry, tag, revenue and switch
 * input.
 */
package es.cylevel.odoocrm.opportunity.searchopportunities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.hootsuite.nachos.NachoTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;

/** The filter screen: the autocompletes, the prefill from a picked opportunity, delete and apply. */
@RunWith(RobolectricTestRunner.class)
public class SearchOpportunitiesActivityTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void settle() {
        OdooTestServer.settle();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private SearchOpportunitiesActivity activity;

    @Before
    public void setUp() throws Exception {
        // The login runs before buildActivity, so the screen is created only after it.
        OdooTestServer.logIn(context);
        // setup() takes the activity through create, start and resume, so its views exist for
        // findViewById.
        activity = Robolectric.buildActivity(SearchOpportunitiesActivity.class).setup().get();
    }

    /**
     * Works for every field read here because AutoCompleteTextView and NachoTextView are
     * TextViews; the RatingBar is read on its own.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types at the end of an autocomplete, waits for its suggestions and taps the first one. */
    private Object pick(int id, String typed) {
        AutoCompleteTextView input = activity.findViewById(id);
        // The cursor goes to the end, where append adds the text, so the typed part is the text
        // being completed.
        input.setSelection(input.length());
        input.getText().append(typed);
        // Suggestions come from the server, so each poll moves the main looper's clock on by 100
        // ms to run posted and delayed work; the wait ends once the adapter holds at least one
        // item.
        OdooTestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return input.getAdapter().getCount() > 0;
        });
        // The field's own item listener is called directly, with a fresh ListView over the same
        // adapter as parent, so anything it reads from the parent at position 0 is the first
        // suggestion.
        ListView suggestions = new ListView(activity);
        suggestions.setAdapter(input.getAdapter());
        input.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        return input.getAdapter().getItem(0);
    }

    private SearchOpportunityFilter apply() {
        shadowOf(activity).clickMenuItem(R.id.icon_apply_opportunity_filter_toolbar);
        // Applying must finish the screen; the filter is then taken from the result intent under
        // the key filterOpportunity.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getParcelableExtra("filterOpportunity");
    }

    @Test
    public void aPickedOpportunityFillsTheFormFromTheServerAndDeleteClearsIt() {
        pick(R.id.opportunityNameFiltersOpportunity, "web de la");
        // The other fields fill in after the name, so the test waits until the partner field has
        // text before reading any of them.
        OdooTestServer.waitFor(() -> text(R.id.partnerNameFiltersOpportunity).length() > 0);
        // GregorianCalendar counts months from 0, so month 8 is the ninth month; the deadline is
        // formatted with the context's short date format, the text both date fields must show.
        String deadline = DateFormat.getDateFormat(context).format(new GregorianCalendar(2019, 8, 30).getTime());
        assertEquals("Renovación de la web de la bodega", text(R.id.opportunityNameFiltersOpportunity));
        assertEquals("Bodegas Rioja Alta S.A.", text(R.id.partnerNameFiltersOpportunity));
        assertEquals("Vinos y bodegas", text(R.id.industryNameFiltersOpportunity));
        assertEquals("941 20 11 22", text(R.id.phoneFilterPartners));
        // The one revenue value fills both bounds, shown as a double's text with its trailing .0.
        assertEquals("12000.0", text(R.id.minRevenueFiltersOpportunity));
        assertEquals("12000.0", text(R.id.maxRevenueFiltersOpportunity));
        assertEquals(deadline, text(R.id.initDateFiltersOpportunity));
        assertEquals(deadline, text(R.id.endDateFiltersOpportunity));
        assertEquals(2, ((RatingBar) activity.findViewById(R.id.ratingbarPriorityFiltersOpportunity)).getProgress());
        NachoTextView tags = activity.findViewById(R.id.tagsFiltersOpportunity);
        assertEquals(Arrays.asList("Software", "Servicios"), tags.getChipValues());

        shadowOf(activity).clickMenuItem(R.id.icon_delete_opportunity_filter_toolbar);
        for (int id : new int[]{R.id.opportunityNameFiltersOpportunity, R.id.partnerNameFiltersOpportunity,
                R.id.industryNameFiltersOpportunity, R.id.phoneFilterPartners, R.id.minRevenueFiltersOpportunity,
                R.id.maxRevenueFiltersOpportunity, R.id.initDateFiltersOpportunity, R.id.endDateFiltersOpportunity}) {
            assertEquals("", text(id));
        }
        assertEquals(Collections.emptyList(), tags.getChipValues());

        // an emptied form gives a filter without bounds: revenue -1, dates 0, no priority or tags
        SearchOpportunityFilter filter = apply();
        assertEquals("", filter.getOpportunityName());
        // A delta of 0 makes these double comparisons exact.
        assertEquals(-1.0, filter.getMinRevenue(), 0);
        assertEquals(-1.0, filter.getMaxRevenue(), 0);
        assertEquals(0, filter.getInitDate());
        assertEquals(0, filter.getEndDate());
        assertEquals(0, filter.getPriority());
        assertEquals(Collections.emptyList(), filter.getTags());
        // The switch was never touched, so the filter is not limited to the user's own
        // opportunities.
        assertFalse(filter.isMyOpportunities());
    }

    @Test
    public void partnerIndustryAndTagSuggestionsComeFromTheServer() {
        // The chosen suggestion's full name replaces the typed fragment in the field.
        pick(R.id.partnerNameFiltersOpportunity, "ebro s");
        assertEquals("Construcciones Ebro S.L.", text(R.id.partnerNameFiltersOpportunity));
        pick(R.id.industryNameFiltersOpportunity, "bodeg");
        assertEquals("Vinos y bodegas", text(R.id.industryNameFiltersOpportunity));
        // Two picks on the tag field add two chips, which the filter keeps in pick order.
        pick(R.id.tagsFiltersOpportunity, "ser");
        pick(R.id.tagsFiltersOpportunity, "urg");
        ((TextView) activity.findViewById(R.id.maxRevenueFiltersOpportunity)).setText("2.5e3");
        // One click turns the my-opportunities switch on.
        activity.findViewById(R.id.switchMyOpportunitiesFilter).performClick();

        SearchOpportunityFilter filter = apply();
        assertEquals("Construcciones Ebro S.L.", filter.getPartnerName());
        assertEquals("Vinos y bodegas", filter.getIndustryName());
        assertEquals(Arrays.asList("Servicios", "Urgente"), filter.getTags());
        assertEquals(2500.0, filter.getMaxRevenue(), 0);
        assertTrue(filter.isMyOpportunities());
    }
}
