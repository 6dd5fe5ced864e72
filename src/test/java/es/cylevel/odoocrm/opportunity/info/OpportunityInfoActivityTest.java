/*
 * Opens OpportunityInfoActivity under Robolectric, logged in to OdooTestServer by setUp, with an
 * opportunity id in the intent. The sheet's data and counts load in the background, so tests poll
 * with waitFor. waitFor advances the main looper 50 ms before each check, so posted results reach
 * the views. Failures are produced by setting a wrong password in the shared session, and recovery
 * by restoring it before pressing reload. The messages tab is checked through paging, sort order
 * and the full-message view and its back navigation.
 */
package es.cylevel.odoocrm.opportunity.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.utils.AppPreferences;

/** The opportunity sheet with its counts, and its messages tab with the message detail. */
@RunWith(RobolectricTestRunner.class)
public class OpportunityInfoActivityTest {

    @After
    public void settle() {
        OdooTestServer.settle();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private AppPreferences session;
    private OpportunityInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        // The session is kept so tests can change the stored password in the middle of a test.
        session = OdooTestServer.logIn(context);
    }

    private void open(int opportunityId) {
        // The activity reads the id from this extra key, and setup() takes it through create,
        // start and resume.
        Intent intent = new Intent(context, OpportunityInfoActivity.class)
                .putExtra("OPPORTUNITY_ID_ROW_OPPORTUNITY_LIST", opportunityId);
        activity = Robolectric.buildActivity(OpportunityInfoActivity.class, intent).setup().get();
    }

    /**
     * Each poll first idles the main looper for 50 ms, so callbacks posted by background loads
     * have run before the condition is checked.
     */
    private static void waitFor(BooleanSupplier condition) {
        OdooTestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // A view that is not inflated yet counts as not shown, so the check can be polled before
        // the layout exists.
        return activity.findViewById(id) != null && activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aDeletedOpportunityShowsNoCounts() {
        // Id 999 has no opportunity on the server, so both counters fall back to "-".
        open(999);
        waitFor(() -> text(R.id.num_activities_opportunity_sheet).equals("-")
                && text(R.id.num_quotations_opportunity_sheet).equals("-"));
    }

    @Test
    public void theSheetShowsTheOpportunityAndItsCountsFromTheServer() {
        open(1);
        // The counts fill in separately from the main data, so the wait needs all three before
        // anything is asserted.
        waitFor(() -> shown(R.id.scrollView_opportunity_main_info) && text(R.id.num_quotations_opportunity_sheet)
                .length() > 0 && text(R.id.num_activities_opportunity_sheet).length() > 0);
        assertEquals("Renovación de la web de la bodega", text(R.id.name_opportunity_sheet));
        // The sheet shows revenue and probability with one decimal and a unit, for example 12000
        // gives "12000.0 €".
        assertEquals("12000.0 €", text(R.id.revenue_opportunity_sheet));
        assertEquals("10.0 %", text(R.id.probability_opportunity_sheet));
        assertEquals("Nueva", text(R.id.stage_opportunity_sheet));
        assertEquals("Bodegas Rioja Alta S.A.", text(R.id.partner_name_partner_sheet));
        assertEquals("Avenida de Burgos 12, 26006, Logroño, (La Rioja)", text(R.id.address_opportunity_sheet));
        assertEquals("info@riojaalta.es", text(R.id.email_opportunity_sheet));
        assertEquals("http://www.riojaalta.es", text(R.id.website_opportunity_sheet));
        assertEquals("Vinos y bodegas", text(R.id.industry_opportunity_sheet));
        // GregorianCalendar months start at 0, so 8 is September. The expected text uses the
        // device's date format.
        assertEquals(DateFormat.getDateFormat(context).format(new GregorianCalendar(2019, 8, 30).getTime()),
                text(R.id.datedeadline_opportunity_sheet));
        // Priority 2 appears as the rating bar's progress.
        assertEquals(2, ((RatingBar) activity.findViewById(R.id.ratingbar_priority_opportunity_sheet)).getProgress());
        assertEquals("3", text(R.id.num_activities_opportunity_sheet));
        assertEquals("1", text(R.id.num_quotations_opportunity_sheet));

        // Tapping the phone starts a dial intent with a tel: URI, and no call is placed.
        activity.findViewById(R.id.phone_opportunity_sheet).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:941201122", dial.getData().toString());
    }

    @Test
    public void missingValuesShowADashAndAFailedLoadReloads() {
        // With a wrong password every load fails, so the error layout appears and the activity
        // counter shows "-".
        session.setPasswordLogin("wrong");
        open(3);
        waitFor(() -> shown(R.id.error_layout_opportunity_sheet) && text(R.id.num_activities_opportunity_sheet).equals("-"));
        assertEquals("Hubo algún problema al obtener datos de esta oportunidad", text(R.id.errorLoadData));

        // The password is restored before reload so the retry succeeds. Opportunity 3 has no
        // website, which shows as "-".
        session.setPasswordLogin(OdooTestServer.PASSWORD);
        activity.findViewById(R.id.btReloadData).performClick();
        waitFor(() -> shown(R.id.scrollView_opportunity_main_info) && text(R.id.num_activities_opportunity_sheet).equals("0"));
        assertFalse(shown(R.id.error_layout_opportunity_sheet));
        assertEquals("Visitas guiadas para grupos", text(R.id.name_opportunity_sheet));
        assertEquals("-", text(R.id.website_opportunity_sheet));
    }

    @Test
    public void withoutAnIdTheSheetTellsAndCloses() {
        Intent intent = new Intent(context, OpportunityInfoActivity.class);
        // Only create() is run, because without an id the activity finishes itself during creation
        // and shows a toast.
        activity = Robolectric.buildActivity(OpportunityInfoActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(context.getString(R.string.errorIdOpportunityInfo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messagesComeTenAtATimeAndATapOpensTheWholeMessage() {
        open(1);
        ((TabLayout) activity.findViewById(R.id.tabs_opportunity_info)).getTabAt(1).select();
        // The messages list is created only once the second tab is selected.
        waitFor(() -> activity.findViewById(R.id.recycler_view_messages_opportunity) != null);
        RecyclerView list = activity.findViewById(R.id.recycler_view_messages_opportunity);
        // The first page holds 10 messages, and scrolling to position 9, the last one, loads the
        // rest.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 12);   // 12 with a body; the empty one is left out

        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Messages are listed newest first, so position 1 is the second most recent.
        View second = list.findViewHolderForAdapterPosition(1).itemView;   // the latest first
        assertEquals("Marta Ruiz", ((TextView) second.findViewById(R.id.author_name_message_opportunity)).getText().toString());
        second.findViewById(R.id.container_view_row_message_opportunity).performClick();
        waitFor(() -> activity.findViewById(R.id.content_full_message_opportunity) != null);
        assertEquals("Marta Ruiz", text(R.id.author_name_full_message_opportunity));
        assertEquals("Reunión de cierre prevista.", text(R.id.content_full_message_opportunity).trim());
        // The message's UTC instant is formatted in the local zone and date format, so the
        // expected day follows the test machine's zone.
        assertEquals(DateFormat.getDateFormat(context).format(Date.from(Instant.parse("2019-04-16T14:30:00Z"))),
                text(R.id.date_full_message_opportunity));   // the server's UTC time, shown locally
        assertEquals(8, ((ImageView) activity.findViewById(R.id.image_author_full_message_opportunity))
                .getDrawable().getIntrinsicWidth());   // her 8 x 8 avatar, not the 48 px default icon

        // Back closes the full message and returns to the list. The sheet itself stays open.
        activity.onBackPressed();   // back to the list, the sheet stays open
        waitFor(() -> activity.findViewById(R.id.content_full_message_opportunity) == null);
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.recycler_view_messages_opportunity));
    }
}
