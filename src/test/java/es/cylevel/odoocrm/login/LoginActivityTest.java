/*
 * Robolectric tests that submit LoginActivity's form against OdooTestServer and check what
 * AppPreferences holds afterwards. fill builds a fresh activity, enters the server URL, database
 * "odoo" and the given credentials, then clicks login without waiting. Tests whose check depends
 * on the server reply then poll with OdooTestServer.waitFor. A good login finishes the screen and
 * starts ContactsListActivity. A refused login shows an error and stores nothing. Empty or
 * malformed fields are rejected before any request. A stored session skips the form entirely.
 */
package es.cylevel.odoocrm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.contact.contactslist.ContactsListActivity;
import es.cylevel.odoocrm.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void settle() {
        // Runs after every test so the server helper is settled before the next test.
        OdooTestServer.settle();
    }

    @Test
    public void goodLoginStoresTheSessionAndOpensTheContacts() throws Exception {
        AppPreferences session = OdooTestServer.preferences(RuntimeEnvironment.getApplication());
        final LoginActivity activity = fill(OdooTestServer.LOGIN, OdooTestServer.PASSWORD);
        // The login request answers asynchronously, so the test polls until the activity finishes.
        OdooTestServer.waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(session.isUserLogged());
        assertEquals(OdooTestServer.uid(), session.getUidOdoo());
        assertEquals(OdooTestServer.url(), session.getUrlCrmOdoo());
        // "odoo" is the database name that fill types, stored unchanged.
        assertEquals("odoo", session.getDatabaseName());
        assertEquals(OdooTestServer.LOGIN, session.getEmailLogin());
        assertEquals(OdooTestServer.PASSWORD, session.getPasswordLogin());
    }

    @Test
    public void refusedLoginShowsTheErrorAndStays() throws Exception {
        AppPreferences session = OdooTestServer.preferences(RuntimeEnvironment.getApplication());
        final LoginActivity activity = fill(OdooTestServer.LOGIN, "wrong");
        final TextView error = activity.findViewById(R.id.textViewErrorLogin);
        // The error view becomes visible only once the refusal comes back from the server.
        OdooTestServer.waitFor(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.login_refused), error.getText().toString());
        assertFalse(activity.isFinishing());
        // A null next activity means the refused login launched nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(session.isUserLogged());
    }

    @Test
    public void emptyOrInvalidFieldsAreRefusedBeforeAnyCall() {
        OdooTestServer.preferences(RuntimeEnvironment.getApplication());
        LoginActivity activity = fill("", OdooTestServer.PASSWORD);
        TextView error = activity.findViewById(R.id.textViewErrorLogin);
        assertEquals(activity.getString(R.string.login_empty_fields), error.getText().toString());
        // The progress bar is still gone, which shows the check failed locally and no request was
        // started.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarLogin).getVisibility());

        // A fresh activity is built for the second case, so the first error text cannot carry
        // over.
        activity = fill("not-an-email", OdooTestServer.PASSWORD);
        error = activity.findViewById(R.id.textViewErrorLogin);
        assertEquals(activity.getString(R.string.login_invalid_email), error.getText().toString());
    }

    @Test
    public void storedSessionSkipsTheForm() throws Exception {
        // logIn stores a session, so LoginActivity finishes during setup.
        OdooTestServer.logIn(RuntimeEnvironment.getApplication());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        // The login button is not found, so the form layout was never set before the activity
        // moved on.
        assertNull(activity.findViewById(R.id.buttonLogin));
        assertEquals(ContactsListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static LoginActivity fill(String email, String password) {
        // The activity is fully set up before its fields are filled. The click is the last step,
        // and callers do any waiting.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextUrlLogin)).setText(OdooTestServer.url());
        ((EditText) activity.findViewById(R.id.editTextDatabaseLogin)).setText("odoo");
        ((EditText) activity.findViewById(R.id.editTextEmailLogin)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPasswordLogin)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }
}
