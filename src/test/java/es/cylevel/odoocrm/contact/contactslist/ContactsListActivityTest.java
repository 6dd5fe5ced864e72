/*
 * Robolectric tests of ContactsListActivity against the OdooTestServer data: paging in blocks of
 * twenty, refresh and error recovery, multi-select through the action mode, and filters set on
 * SearchContactsActivity. setUp logs in, builds the activity and waits until the first page of
 * twenty rows is bound. The helpers scroll a row into view before reading it, because RecyclerView
 * only holds view holders for rows near the viewport. Every wait idles the main looper with the
 * clock advancing, so delayed posts and layout passes run too.
 */
package es.cylevel.odoocrm.contact.contactslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.contact.info.ContactInfoActivity;
import es.cylevel.odoocrm.contact.searchcontacts.SearchContactsActivity;
import es.cylevel.odoocrm.utils.AppPreferences;

/** Pages, refresh, errors, multi-select and the filtered list. */
@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

    /**
     * Without this, a load still running when a test ends could post its results into the next
     * test's activity.
     */
    @After
    public void settle() {
        OdooTestServer.settle();
    }

    private Context context;
    private AppPreferences session;
    private ContactsListActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        session = OdooTestServer.logIn(context);
        activity = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
        list = activity.findViewById(R.id.recycler_view_partner_list);
        // Twenty rows is one page, and every test starts from this loaded state.
        waitFor(() -> rows() == 20);
    }

    /** Idles the main looper with the clock running (layout passes, posted work). */
    public static void waitFor(BooleanSupplier condition) {
        // Wraps OdooTestServer.waitFor, but idleFor also advances the clock 50 ms on each pass, so
        // delayed posts run as well as those already due.
        OdooTestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private int rows() {
        return list.getAdapter().getItemCount();
    }

    private View row(int position) {
        // scrollToPosition only requests a scroll, so the wait lets a layout pass bind the row
        // before it is read.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.partnerName)).getText().toString();
    }

    private List<String> names(int count) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each name scrolls its own row into view first, so this can read rows beyond those on
            // screen.
            names.add(name(i));
        }
        return names;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void pagesOfTwentyByCommercialNameUntilAShortPage() {
        assertEquals("Aceites del Sur S.A.", name(0));
        assertEquals("Ana López García", name(1));
        assertEquals(View.GONE, visibility(R.id.progressBarPartnersList));

        // Bringing the last row of a page into view loads the next page, taking the count from 20
        // to 40 and then to 49.
        row(19);
        waitFor(() -> rows() == 40);
        row(39);
        waitFor(() -> rows() == 49);   // 49 active partners: the third page is short

        row(40);
        list.scrollBy(0, 10_000);   // the last row in view after a short page asks for no more
        assertEquals(View.GONE, visibility(R.id.progressBarPartnersList));
        // A condition that holds at once still idles the looper for one pass, which lets any load
        // started by mistake show up before the rows are counted.
        waitFor(() -> true);
        assertEquals(49, rows());
        // Inactive partners are absent from every page.
        assertFalse(names(49).contains("Pilar Sanz Ortiz"));   // inactive

        row(0).findViewById(R.id.message_container).performClick();
        Intent sheet = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), sheet.getComponent().getClassName());
        // Tapping the first row opens the contact sheet, passing its partner id as the
        // PARTNER_ID_SHEET extra.
        assertEquals(23, sheet.getIntExtra("PARTNER_ID_SHEET", 0));
    }

    @Test
    public void anErrorEmptiesTheListAndReloadLoadsTheFirstPageAgain() {
        row(19);
        waitFor(() -> rows() == 40);
        // A wrong password in the stored session makes the next request fail, so the error path
        // runs without stopping the server.
        session.setPasswordLogin("wrong");
        activity.onRefresh();
        waitFor(() -> visibility(R.id.errorLayoutPartnersList) == View.VISIBLE);

        // The error clears both loaded pages, shows the error text, and disables pull to refresh
        // until a reload.
        assertEquals(0, rows());
        assertEquals("Hubo algún problema al obtener clientes de su CRM",
                ((TextView) activity.findViewById(R.id.errorLoadData)).getText().toString());
        assertFalse(activity.findViewById(R.id.swipeRefreshPartnersList).isEnabled());

        session.setPasswordLogin(OdooTestServer.PASSWORD);
        activity.findViewById(R.id.btReloadData).performClick();
        // Reload restarts at the first page rather than resuming at the third.
        waitFor(() -> rows() == 20);
        assertEquals(View.GONE, visibility(R.id.errorLayoutPartnersList));
        assertEquals("Aceites del Sur S.A.", name(0));

        activity.onRefresh();   // pull to refresh starts again from the first page
        waitFor(() -> visibility(R.id.progressBarPartnersList) == View.GONE);
        // The count is still 20, which shows the refresh replaced the rows rather than appending
        // to them.
        assertEquals(20, rows());
    }

    /**
     * The action-mode bar shows the selection count as its title. It stays in the view hierarchy
     * after the mode ends, so the tests check its visibility rather than its presence.
     */
    private static ActionBarContextView actionMode(Activity activity) {
        return activity.findViewById(R.id.action_mode_bar);
    }

    /**
     * Depth-first search of the view tree for the rendered action item with the given menu id;
     * returns null when there is none.
     */
    private static View menuItem(View view, int id) {
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = menuItem(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void selectedRowsAreCountedAndDeletedFromTheList() {
        List<String> before = names(5);
        // Tapping a row's icon starts selection and a long press on a row's body adds that row;
        // while selecting, plain taps toggle rows.
        row(1).findViewById(R.id.icon_container).performClick();
        assertEquals("1", actionMode(activity).getTitle().toString());
        row(3).findViewById(R.id.message_container).performLongClick();
        row(4).findViewById(R.id.message_container).performClick();   // taps toggle while selecting
        assertEquals("3", actionMode(activity).getTitle().toString());
        row(4).findViewById(R.id.message_container).performClick();
        assertEquals("2", actionMode(activity).getTitle().toString());
        // Selected rows are marked as activated, and taps during selection open no contact sheet.
        assertTrue(row(1).isActivated());
        assertNull(shadowOf(activity).getNextStartedActivity());

        menuItem(actionMode(activity), R.id.action_delete).performClick();
        // One idle pass lets the delete and the end of the action mode run before the checks.
        waitFor(() -> true);

        // Index 3 is removed before index 1 so both indices stay valid; removing 1 first would
        // shift the row at 3 down to 2. Deleting two of the 20 rows leaves 18.
        before.remove(3);
        before.remove(1);
        assertEquals(18, rows());
        assertEquals(before, names(3));
        assertNotEquals(View.VISIBLE, actionMode(activity).getVisibility());
        assertFalse(row(1).isActivated());

        row(0).findViewById(R.id.message_container).performLongClick();   // a new action mode
        assertEquals("1", actionMode(activity).getTitle().toString());
        row(0).findViewById(R.id.icon_container).performClick();   // nothing selected: it ends
        waitFor(() -> actionMode(activity).getVisibility() != View.VISIBLE);
    }

    @Test
    public void filtersFromTheSearchScreenGiveFilteredPagesUntilTheBannerDropsThem() {
        // The filter menu starts SearchContactsActivity for a result. The test builds that
        // activity itself from the captured intent, then hands its result back with receiveResult.
        shadowOf(activity).clickMenuItem(R.id.action_filter_partners);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchContactsActivity.class.getName(), request.getComponent().getClassName());

        SearchContactsActivity search = Robolectric.buildActivity(SearchContactsActivity.class, request)
                .setup().get();
        ((TextView) search.findViewById(R.id.industryNameFilterPartners)).setText("tecnolog");
        ((Spinner) search.findViewById(R.id.customerTypeSpinnerFilterPartners)).setSelection(2);
        shadowOf(search).clickMenuItem(R.id.icon_apply_partner_filter_toolbar);
        // Applying the filter finishes the search screen and sets the result intent that is read
        // below.
        assertTrue(search.isFinishing());

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The filtered load returns a single partner, and the banner shows the text for active
        // filters.
        waitFor(() -> rows() == 1);
        assertEquals("CyLevel Soluciones S.L.", name(0));
        assertEquals(View.VISIBLE, visibility(R.id.layoutBarFiltersPartners));
        assertEquals(context.getString(R.string.applied_filters_partners),
                ((TextView) activity.findViewById(R.id.textViewDeleteFiltersPartnerList)).getText().toString());

        // The banner's remove icon drops the filters and loads the unfiltered first page.
        activity.findViewById(R.id.icRemoveFiltersPartners).performClick();
        waitFor(() -> rows() == 20);
        assertEquals(View.GONE, visibility(R.id.layoutBarFiltersPartners));
        assertEquals("Aceites del Sur S.A.", name(0));

        // the screen opens again with the kept filter; nothing matching shows the not-found text
        shadowOf(activity).clickMenuItem(R.id.action_filter_partners);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        search = Robolectric.buildActivity(SearchContactsActivity.class, request).setup().get();
        // The form shows the earlier industry text even though the banner dropped the filter from
        // the list.
        assertEquals("tecnolog", ((TextView) search.findViewById(R.id.industryNameFilterPartners)).getText().toString());
        ((TextView) search.findViewById(R.id.phoneFilterPartners)).setText("000 000");
        shadowOf(search).clickMenuItem(R.id.icon_apply_partner_filter_toolbar);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // Waiting for the progress bar as well makes sure zero rows is the result of the finished
        // load, not a state in between.
        waitFor(() -> visibility(R.id.progressBarPartnersList) == View.GONE && rows() == 0);
        assertEquals(context.getString(R.string.not_found_partners_with_filters),
                ((TextView) activity.findViewById(R.id.textViewDeleteFiltersPartnerList)).getText().toString());

        // a form deleted and applied hands back no filter: the whole list, no banner
        shadowOf(activity).clickMenuItem(R.id.action_filter_partners);
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        search = Robolectric.buildActivity(SearchContactsActivity.class, request).setup().get();
        shadowOf(search).clickMenuItem(R.id.icon_delete_partner_filter_toolbar);
        shadowOf(search).clickMenuItem(R.id.icon_apply_partner_filter_toolbar);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor(() -> rows() == 20);
        assertEquals(View.GONE, visibility(R.id.layoutBarFiltersPartners));
    }
}
