/*
 * Opens OpportunityListContact with a Partner built from only an id and a company flag. It checks
 * the pages of opportunities it loads, five at a time, then stops when a page comes back short. A
 * company's list also includes its child contacts' opportunities, while a person's holds only
 * their own. A partner with none closes the screen with a toast. A wrong session password drives
 * the error layout and its reload. Polling reuses OpportunitiesListActivityTest.waitFor.
 */
package es.cylevel.odoocrm.opportunity.opportunitieslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.models.Partner;
import es.cylevel.odoocrm.opportunity.info.OpportunityInfoActivity;
import es.cylevel.odoocrm.utils.AppPreferences;

/** A contact's opportunities in pages of 5, a company's with its child contacts'. */
@RunWith(RobolectricTestRunner.class)
public class OpportunityListContactTest {

    @After
    public void settle() {
        OdooTestServer.settle();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private AppPreferences session;
    private OpportunityListContact activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        session = OdooTestServer.logIn(context);
    }

    /**
     * Only the id and the company flag are set on the Partner. The list is looked up right after
     * setup so tests can poll its adapter.
     */
    private void open(int partnerId, boolean company) {
        Partner partner = new Partner();
        partner.setId(partnerId);
        partner.setCompany(company);
        Intent intent = new Intent(context, OpportunityListContact.class).putExtra("partnerFromSheet", partner);
        activity = Robolectric.buildActivity(OpportunityListContact.class, intent).setup().get();
        list = activity.findViewById(R.id.recyclerViewListOpportunitiesOfPartner);
    }

    private View row(int position) {
        // Only rows on screen have view holders, and scrolling to the last loaded row loads the
        // next page.
        list.scrollToPosition(position);
        OpportunitiesListActivityTest.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first names, once that many rows are loaded. */
    private List<String> names(int count) {
        OpportunitiesListActivityTest.waitFor(() -> list.getAdapter().getItemCount() >= count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) row(i).findViewById(R.id.nameOpportunityRow)).getText().toString());
        }
        return names;
    }

    @Test
    public void aCompanyListsItsOwnAndItsContactsOpportunitiesFiveAtATime() {
        // Partner 1 is a company, so its list mixes its own opportunities with its contacts'.
        open(1, true);
        assertEquals(Arrays.asList("Ampliación de la sala de barricas", "Etiquetado de la cosecha 2019",
                "Renovación de la web de la bodega", "Formación en cata para el personal",
                "Visitas guiadas para grupos"), names(5));
        assertEquals(Arrays.asList("Sistema de control de barricas", "Tienda en línea de vinos"),
                names(7).subList(5, 7));   // the second page, on scrolling to the fifth row
        // The second page brought only 2 of a possible 5, so reaching the last row must not load a
        // third page. The true condition just idles the looper once more.
        row(6);
        OpportunitiesListActivityTest.waitFor(() -> true);
        assertEquals(7, list.getAdapter().getItemCount());

        row(0).findViewById(R.id.itemOpportunitiesList).performClick();
        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpportunityInfoActivity.class.getName(), sheet.getComponent().getClassName());
        // Tapping the first row passes opportunity id 6 to the sheet.
        assertEquals(6, sheet.getIntExtra("OPPORTUNITY_ID_ROW_OPPORTUNITY_LIST", 0));
    }

    @Test
    public void aPersonListsOnlyItsOwnAndOneWithoutAnyClosesWithANotice() {
        // Partner 2 is a person, so only its own two opportunities are listed.
        open(2, false);
        assertEquals(Arrays.asList("Formación en cata para el personal", "Visitas guiadas para grupos"), names(2));
        assertEquals(2, list.getAdapter().getItemCount());

        // Partner 9 has no opportunities, so the activity finishes and shows a toast.
        open(9, true);
        OpportunitiesListActivityTest.waitFor(() -> activity.isFinishing());
        assertEquals(context.getString(R.string.partner_without_opportunities), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndReloadStartsAgain() {
        // With a wrong password the first load fails and shows the partner-list error text.
        session.setPasswordLogin("wrong");
        open(1, true);
        View error = activity.findViewById(R.id.errorLayoutListOpportunitiesOfPartner);
        OpportunitiesListActivityTest.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.error_getting_partner_opportunities_list),
                ((TextView) activity.findViewById(R.id.errorLoadData)).getText().toString());

        session.setPasswordLogin(OdooTestServer.PASSWORD);
        activity.findViewById(R.id.btReloadData).performClick();
        OpportunitiesListActivityTest.waitFor(() -> list.getAdapter().getItemCount() >= 5);
        assertEquals(View.GONE, error.getVisibility());
        // After a successful reload the error layout is gone and pull-to-refresh is enabled.
        assertTrue(activity.findViewById(R.id.swipeRefreshOpportunitiesListOfPartner).isEnabled());
    }
}
