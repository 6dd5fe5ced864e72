/*
 * Exercises the screen that shows the web client in a WebView and signs the user in by injecting
 * the stored credentials into its login page. setUp writes a logged-in session into
 * AppPreferences, and the asserts later read that session back; open starts the activity with the
 * email and password extras. Robolectric's WebView loads nothing, so the tests call the registered
 * WebViewClient and the JavaScript bridge themselves. They then inspect the last loaded URL, the
 * last evaluated script, the history, toasts and started activities. Back presses are followed by
 * idling the main looper so that the close dialog's fragment and its buttons have run before they
 * are checked.
 */
package es.cylevel.odoocrm.webviewodoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import es.cylevel.odoocrm.OdooTestServer;
import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.login.LoginActivity;
import es.cylevel.odoocrm.map.GoogleMapsActivity;
import es.cylevel.odoocrm.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class OdooWebViewCrmActivityTest {

    private Context context;
    private AppPreferences session;
    /**
     * Only this host and port get the credentials; the test with another host and with port 1
     * relies on that.
     */
    private static final String SERVER = "http://127.0.0.1:8069";
    private static final String LOGIN_PAGE = SERVER + "/web/login";

    /** The demo session as the login screen stores it (this screen makes no server call). */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The session that the asserts read back after the screen acts, e.g. isUserLogged and
        // getPasswordLogin after logout.
        session = OdooTestServer.preferences(context);
        session.setUrlCrmOdoo(SERVER);
        session.setDatabaseName(OdooTestServer.DATABASE);
        session.setEmailLogin(OdooTestServer.LOGIN);
        session.setPasswordLogin(OdooTestServer.PASSWORD);
        // Logged in by default; loginPageGetsTheStoredCredentials turns this off so that the
        // screen opens the login page.
        session.setUserLogged(true);
    }

    /** Opened as the drawer's "Acceso a Odoo" does. */
    private ActivityController<OdooWebViewCrmActivity> open() {
        Intent intent = new Intent(context, OdooWebViewCrmActivity.class)
                .putExtra("email-login", session.getEmailLogin())
                .putExtra("password-login", session.getPasswordLogin());
        return Robolectric.buildActivity(OdooWebViewCrmActivity.class, intent).setup();
    }

    private static WebView webView(OdooWebViewCrmActivity activity) {
        return activity.findViewById(R.id.webviewcrm);
    }

    /**
     * Stands in for a page load ending: the screen's own WebViewClient is called directly with the
     * given URL.
     */
    private static void finishPage(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    @Test
    public void loginPageGetsTheStoredCredentials() {
        session.setUserLogged(false);
        WebView webView = webView(open().get());
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(LOGIN_PAGE, shadow.getLastLoadedUrl());

        finishPage(webView, LOGIN_PAGE);

        // The login form is filled by the script the screen evaluates once the login page has
        // finished; the script is passed as the failure message so that a mismatch shows it.
        String script = shadow.getLastEvaluatedJavascript();
        assertTrue(script, script.contains("getElementById('login').value=\"demo@cylevel.es\";"));
        assertTrue(script, script.contains("getElementById('password').value=\"demo\";"));
        assertTrue(script, script.contains("db_input.value=\"odoo\";"));
        // Injecting the credentials marks the session logged in again.
        assertTrue(session.isUserLogged());
    }

    @Test
    public void rotationKeepsThePageAndTheLogin() {
        ActivityController<OdooWebViewCrmActivity> controller = open();
        String crmPage = SERVER + "/web#action=120&model=crm.lead";
        // Pushing a history entry makes the WebView report crmPage as its current URL.
        shadowOf(webView(controller.get())).pushEntryToHistory(crmPage);

        // recreate destroys and rebuilds the activity as a rotation does; controller.get() then
        // returns the new instance with a new WebView.
        controller.recreate();

        WebView webView = webView(controller.get());
        assertEquals(crmPage, webView.getUrl());
        // After the rebuild, a finished login page still gets the credentials.
        finishPage(webView, LOGIN_PAGE);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("demo@cylevel.es"));
    }

    @Test
    public void noCredentialsForAnotherHostNorOnceLoggedIn() {
        OdooWebViewCrmActivity activity = open().get();
        WebView webView = webView(activity);
        finishPage(webView, "http://odoo.example.com/web/login");
        finishPage(webView, "http://127.0.0.1:1/web/login");
        // Null means evaluateJavascript was never called for either URL: another host, and the
        // same host on port 1, both get no script.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        // the script tells the screen it logged in: the login page shown again is left alone
        ((OdooWebViewCrmActivity.LoginJsBridge) shadowOf(webView).getJavascriptInterface("Android")).setLogIn();
        finishPage(webView, LOGIN_PAGE);
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void actionPageShowsTheCrmAndTheButtons() {
        OdooWebViewCrmActivity activity = open().get();
        WebView webView = webView(activity);
        View map = activity.findViewById(R.id.fabGoogleMaps);
        // The web view and the map button stay hidden until a CRM action page has finished.
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.GONE, map.getVisibility());

        finishPage(webView, SERVER + "/web#action=120&model=crm.lead");

        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarWebViewCrm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewLoading).getVisibility());
        // The map button opens GoogleMapsActivity; the go-back button finishes this screen.
        map.performClick();
        assertEquals(GoogleMapsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.fabGoBack).performClick();
        assertTrue(activity.isFinishing());
    }

    private static AlertDialog pressBack(OdooWebViewCrmActivity activity) {
        // DialogFragment.show commits its transaction later, so the main looper is idled before
        // the fragment is looked up by its tag.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CloseOdooWebViewDialogFragment");
        // Null means no dialog was shown, as when the back key only moves back in the history.
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the click's dismissal and its handler run before the caller checks the
        // dialog and the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backKeyAsksBeforeClosingAtTheFirstPages() {
        OdooWebViewCrmActivity activity = open().get();
        AlertDialog dialog = pressBack(activity);
        assertEquals(context.getString(R.string.dialog_close_app_title),
                shadowOf(dialog).getMessage().toString());
        // Cancel closes the dialog and keeps the screen; a second back press shows a new dialog,
        // whose confirm button finishes the screen.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        click(pressBack(activity), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackAPageFurtherOn() {
        OdooWebViewCrmActivity activity = open().get();
        ShadowWebView shadow = shadowOf(webView(activity));
        // With three history entries, back goes one page back and shows no dialog.
        shadow.pushEntryToHistory(LOGIN_PAGE);
        shadow.pushEntryToHistory(SERVER + "/web#action=1");
        shadow.pushEntryToHistory(SERVER + "/web#action=2");

        assertNull(pressBack(activity));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void logoutUrlClearsTheSessionAndOpensTheLogin() {
        OdooWebViewCrmActivity activity = open().get();
        WebView webView = webView(activity);
        // The logout URL is handed to the client's URL check as if the page navigated to it; the
        // returned value is not checked.
        shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, SERVER + "/web/session/logout");

        // Logout clears the logged-in flag and the stored password, starts the login screen and
        // finishes this one.
        assertFalse(session.isUserLogged());
        assertEquals("", session.getPasswordLogin());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkItSaysSo() {
        ActivityController<OdooWebViewCrmActivity> controller = open();
        // A null active network is what the screen sees as no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Pausing and resuming makes the screen run its lifecycle steps again, now without
        // network, and a no-network toast must follow.
        controller.pause().resume();
        String noNetwork = context.getString(R.string.internet_not_available);
        assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());

        // Clearing the toasts makes the next assert see only a toast raised by the page-finished
        // callback.
        ShadowToast.reset();
        finishPage(webView(controller.get()), LOGIN_PAGE);
        assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
        // Without network, a finished login page also sends the user to the login screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
