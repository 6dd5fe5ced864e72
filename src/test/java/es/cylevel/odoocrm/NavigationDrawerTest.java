/*
 * Robolectric tests of the contacts list's navigation drawer. Each test logs the demo user in
 * through OdooTestServer, builds ContactsListActivity, taps drawer rows by adapter position, and
 * checks the next started activity or the cleared session. The @After hook waits for background
 * tasks, so none of them reaches into the next test.
 */
package es.cylevel.odoocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import es.cylevel.odoocrm.contact.contactslist.ContactsListActivity;
import es.cylevel.odoocrm.login.LoginActivity;
import es.cylevel.odoocrm.map.GoogleMapsActivity;
import es.cylevel.odoocrm.opportunity.opportunitieslist.OpportunitiesListActivity;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.webviewodoo.OdooWebViewCrmActivity;

/** The drawer of the contacts list. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    /**
     * Runs after every test, so AsyncTasks the activity started finish before the next test's
     * activity exists.
     */
    @After
    public void settle() {
        OdooTestServer.settle();
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        OdooTestServer.logIn(RuntimeEnvironment.getApplication());
        ContactsListActivity activity = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);

        // Row 1 is the screen already shown, so tapping it starts no activity.
        click(activity, 1);
        assertNull(shadow.getNextStartedActivity());
        click(activity, 2);
        assertEquals(OpportunitiesListActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        click(activity, 3);
        assertEquals(GoogleMapsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        click(activity, 4);
        // The web screen receives the stored login and password as extras, checked against the
        // values logIn saved.
        android.content.Intent web = shadow.getNextStartedActivity();
        assertEquals(OdooWebViewCrmActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(OdooTestServer.LOGIN, web.getStringExtra("email-login"));
        assertEquals(OdooTestServer.PASSWORD, web.getStringExtra("password-login"));
    }

    @Test
    public void logOffClearsTheSessionAndOpensTheLogin() throws Exception {
        AppPreferences session = OdooTestServer.logIn(RuntimeEnvironment.getApplication());
        ContactsListActivity activity = Robolectric.buildActivity(ContactsListActivity.class).setup().get();

        // Row 5 logs off: it must open the login screen and reset the session to not logged, an
        // empty URL and a zero uid.
        click(activity, 5);
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(session.isUserLogged());
        assertEquals("", session.getUrlCrmOdoo());
        assertEquals(0, session.getUidOdoo());
    }

    /** Taps the drawer row at the given position (0 is the account header). */
    private static void click(ContactsListActivity activity, int position) {
        // A forced measure and a 1000 x 2000 layout make the RecyclerView bind its rows. Without
        // them, findViewHolderForAdapterPosition can return null and the click throws.
        RecyclerView items = activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        items.measure(0, 0);
        items.layout(0, 0, 1000, 2000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
