/*
 * Opens OpportunitiesListActivity, which loads the stages first and gives each one a tab. Each tab
 * is a pager fragment that loads its own stage page by page. Helpers find a tab's fragment by its
 * pager tag, scroll rows into existence and poll with waitFor, which advances the main looper 50
 * ms per try. Tests cover the filter coming back from SearchOpportunitiesActivity, failures caused
 * by a wrong session password, and leaving the screen while loads are held. hold() keeps loads
 * from finishing until its latch is released.
 */
package es.cylevel.odoocrm.opportunity.opportunitieslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.opportunity.info.OpportunityInfoActivity;
import es.cylevel.odoocrm.opportunity.searchopportunities.SearchOpportunitiesActivity;
import es.cylevel.odoocrm.opportunity.searchopportunities.SearchOpportunityFilter;
import es.cylevel.odoocrm.utils.AppPreferences;

/** One tab per stage, its opportunities in pages of 15, and the filter each tab applies. */
@RunWith(RobolectricTestRunner.class)
public class OpportunitiesListActivityTest {

    @After
    public void settle() {
        OdooTestServer.settle();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private AppPreferences session;
    private OpportunitiesListActivity activity;

    @Before
    public void setUp() throws Exception {
        session = OdooTestServer.logIn(context);
    }

    private void open() {
        activity = Robolectric.buildActivity(OpportunitiesListActivity.class).setup().get();
    }

    /**
     * This waitFor is package-visible and static because OpportunityListContactTest reuses it.
     */
    static void waitFor(BooleanSupplier condition) {
        OdooTestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private TabLayout tabs() {
        return activity.findViewById(R.id.tabsStagesOpportunities);
    }

    /** The list of the tab at that position, once the tab is shown. */
    private RecyclerView list(int tab) {
        // Selecting the tab makes the pager create its fragment. The wait lasts until that
        // fragment has a view.
        tabs().getTabAt(tab).select();
        waitFor(() -> page(tab) != null && page(tab).getView() != null);
        return page(tab).getView().findViewById(R.id.opportunityRecyclerView);
    }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so this
     * finds a tab's fragment without a reference to the adapter.
     */
    private Fragment page(int tab) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpagerStages + ":" + tab);
    }

    private View row(RecyclerView list, int position) {
        // Only rows on screen have view holders, so the list scrolls first. Scrolling near the end
        // also makes the tab load its next page.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> names(int tab, int count) {
        RecyclerView list = list(tab);
        // The wait requires both the expected count and a hidden progress bar, so a page still
        // loading is not read too early.
        waitFor(() -> list.getAdapter().getItemCount() == count && !loading(tab));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(text(row(list, i), R.id.nameOpportunityRow));
        }
        return names;
    }

    private boolean loading(int tab) {
        return page(tab).getView().findViewById(R.id.progressBarOpportunitiesFragment).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tabsFollowTheStageSequenceAndListTheirStageByLatestDeadlineInPagesOfFifteen() {
        open();
        // The four tabs must come in stage sequence order.
        waitFor(() -> tabs().getTabCount() == 4);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(tabs().getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Nueva", "Calificada", "Propuesta", "Ganada"), titles);

        RecyclerView nueva = list(0);
        waitFor(() -> nueva.getAdapter().getItemCount() >= 15);
        View first = row(nueva, 0);
        assertEquals("Consultoría de expansión al norte", text(first, R.id.nameOpportunityRow));
        assertEquals("Consultora Castellana S.A.", text(first, R.id.PartnerOpportunityRow));
        assertEquals("Javier Ochoa", text(first, R.id.nameSalesPersonOpportunityRow));
        // The list rows show revenue and probability without decimals, unlike the sheet, for
        // example "25000 €".
        assertEquals("25000 €", text(first, R.id.revenueOpportunityRow));
        assertEquals("10 %", text(first, R.id.probabilityOpportunityRow));
        assertEquals(2, ((RatingBar) first.findViewById(R.id.ratingbarOpportunityRow)).getRating(), 0);
        // Month 11 is December. The latest deadline, 15 December 2019, comes first.
        assertEquals(DateFormat.getDateFormat(context).format(new GregorianCalendar(2019, 11, 15).getTime()),
                text(first, R.id.dateDeadlineOpportunityRow));
        // An opportunity without a salesperson shows "Sin comercial".
        assertEquals("Sin comercial", text(row(nueva, 5), R.id.nameSalesPersonOpportunityRow));   // Mobiliario

        // Reaching row 14, the last of the first page of 15, loads the second page. It brings only
        // 2 more, for 17 in all.
        row(nueva, 14);
        waitFor(() -> nueva.getAdapter().getItemCount() == 17);   // the second page is short
        // The last row has no deadline and shows "Sin fecha de cierre", after all the dated ones.
        assertEquals("Sin fecha de cierre", text(row(nueva, 16), R.id.dateDeadlineOpportunityRow));

        row(nueva, 0).findViewById(R.id.itemOpportunitiesList).performClick();
        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpportunityInfoActivity.class.getName(), sheet.getComponent().getClassName());
        // Tapping a row passes that opportunity's id, here 25, to the sheet.
        assertEquals(25, sheet.getIntExtra("OPPORTUNITY_ID_ROW_OPPORTUNITY_LIST", 0));

        // The fourth tab holds five opportunities.
        assertEquals(Arrays.asList("Sistema de control de barricas", "Plan de fisioterapia para empresas",
                "Almacén regulador", "Maquetación de revista", "Asesoría fiscal anual"), names(3, 5));
    }

    @Test
    public void theSearchScreensFilterReloadsEveryTabWithinItsOwnStage() {
        open();
        waitFor(() -> tabs().getTabCount() == 4);
        // The first tab's list is kept so the wait further on can tell when the tabs have been
        // rebuilt.
        View unfiltered = list(0);
        shadowOf(activity).clickMenuItem(R.id.action_filter_opportunities);
        // The search screen is built from the same intent the menu started, then its result is
        // delivered back for that request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchOpportunitiesActivity.class.getName(), request.getComponent().getClassName());

        SearchOpportunitiesActivity search = Robolectric.buildActivity(SearchOpportunitiesActivity.class, request)
                .setup().get();
        ((TextView) search.findViewById(R.id.tagsFiltersOpportunity)).setText("Servicios;");
        ((TextView) search.findViewById(R.id.minRevenueFiltersOpportunity)).setText("2000");
        // Tags are typed separated by ";".
        search.findViewById(R.id.switchMyOpportunitiesFilter).performClick();
        search.findViewById(R.id.initDateFiltersOpportunity).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 6 is July.
        picker.updateDate(2019, 6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the picked date is stored before the filter is applied.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(search).clickMenuItem(R.id.icon_apply_opportunity_filter_toolbar);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The same tab returns a new list object only after the stages reload and the tabs are
        // rebuilt.
        waitFor(() -> list(0) != unfiltered);   // the stages load again and each tab shows anew

        // tag, own user, revenue from 2000 (no upper bound) and deadline from 15 July, both inclusive
        assertEquals(Arrays.asList("Reforma de oficinas", "Fontanería de urbanización",
                "Renovación de la web de la bodega", "Identidad corporativa"), names(0, 4));
        // A tab with no matches also shows the not-found view.
        assertEquals(Arrays.asList(), names(1, 0));
        assertEquals(View.VISIBLE, page(1).getView().findViewById(R.id.notFoundOpportunitiesWithFilters).getVisibility());
        assertEquals(Arrays.asList("Enoturismo en Cenicero", "Instalación eléctrica de nave",
                "Copias de seguridad en la nube", "Reforma de cocina"), names(2, 4));
        // The fourth tab was never shown before the filter, yet it must be filtered too.
        assertEquals(Arrays.asList(), names(3, 0));   // a tab first shown after the filter
    }

    @Test
    public void failedLoadsShowTheirErrorAndReloadRecovers() {
        // With a wrong password the stage load itself fails, so there are no tabs at all.
        session.setPasswordLogin("wrong");
        open();
        waitFor(() -> activity.findViewById(R.id.errorLayoutOpportunitiesList).getVisibility() == View.VISIBLE);
        assertEquals("Hubo algún problema al obtener oportunidades de su CRM",
                ((TextView) activity.findViewById(R.id.errorLoadData)).getText().toString());
        // The pager stays hidden while the error layout is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.viewpagerStages).getVisibility());

        session.setPasswordLogin(OdooTestServer.PASSWORD);
        activity.findViewById(R.id.btReloadData).performClick();
        waitFor(() -> tabs().getTabCount() == 4);
        RecyclerView nueva = list(0);
        waitFor(() -> nueva.getAdapter().getItemCount() == 15);

        // a tab's own load fails on refresh, and its reload button brings the first page back
        View tab = page(0).getView();
        // A wrong password again makes the refresh below fail. The assertions show the failed
        // refresh empties the adapter, not just its error layout.
        session.setPasswordLogin("wrong");
        ((OpportunitiesListFragment) page(0)).onRefresh();
        waitFor(() -> tab.findViewById(R.id.errorLayoutOpportunityFragment).getVisibility() == View.VISIBLE);
        assertEquals(0, nueva.getAdapter().getItemCount());
        session.setPasswordLogin(OdooTestServer.PASSWORD);
        // This reload button belongs to the tab's own layout, not the activity's.
        tab.findViewById(R.id.btReloadData).performClick();
        waitFor(() -> nueva.getAdapter().getItemCount() == 15);
        assertEquals(View.GONE, tab.findViewById(R.id.errorLayoutOpportunityFragment).getVisibility());
    }

    /** Keeps the app's next background tasks waiting until the latch is released. */
    private static CountDownLatch hold() {
        // AsyncTask.execute(Runnable) uses the serial default executor. Tasks queued after this
        // one wait until the latch is counted down.
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        return held;
    }

    @Test
    public void leavingWhileTheStagesOrATabLoadLoadsThemAgainOnReturn() {
        CountDownLatch held = hold();
        ActivityController<OpportunitiesListActivity> controller =
                Robolectric.buildActivity(OpportunitiesListActivity.class).setup();
        activity = controller.get();
        // The activity is stopped while the held stage load has not finished. The load is released
        // only after the stop.
        controller.pause().stop();   // home while the stages load
        held.countDown();
        controller.restart().resume();
        waitFor(() -> tabs().getTabCount() == 4);
        // After returning, the stages must load again, with the progress bar gone.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarLoadingStages).getVisibility());

        RecyclerView nueva = list(0);
        waitFor(() -> nueva.getAdapter().getItemCount() == 15 && !loading(0));
        // A new hold is needed, since the first latch has already been released.
        held = hold();
        ((OpportunitiesListFragment) page(0)).onRefresh();   // home while the tab refreshes
        controller.pause().stop();
        held.countDown();
        controller.restart().resume();
        waitFor(() -> nueva.getAdapter().getItemCount() == 15 && !loading(0));
        // The refresh that was cut off must not leave the swipe indicator spinning.
        assertFalse(((SwipeRefreshLayout) page(0).getView().findViewById(R.id.swipeRefreshOpportunitiesList))
                .isRefreshing());
    }

    @Test
    public void aFilterPickedWhileTheStagesLoadShowsItsFilteredTabs() {
        CountDownLatch held = hold();
        ActivityController<OpportunitiesListActivity> controller =
                Robolectric.buildActivity(OpportunitiesListActivity.class).setup();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_filter_opportunities);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The activity is stopped while the stages are still held.
        controller.pause().stop();
        held.countDown();
        SearchOpportunityFilter filter = new SearchOpportunityFilter();
        filter.setMinRevenue(1600d);   // 15 of the 17 in Nueva
        // -1 leaves the revenue without an upper bound.
        filter.setMaxRevenue(-1d);
        // The result arrives after restart but before resume, while the stage load it interrupted
        // must still produce filtered tabs.
        controller.restart();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("filterOpportunity", filter));
        controller.resume();
        waitFor(() -> tabs().getTabCount() == 4);

        RecyclerView nueva = list(0);
        // Fifteen rows, one full page, match the filter.
        waitFor(() -> nueva.getAdapter().getItemCount() == 15 && !loading(0));
    }
}
