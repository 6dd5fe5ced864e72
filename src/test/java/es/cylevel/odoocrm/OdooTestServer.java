/*
 * Shared test support. It lazily starts one OdooStandin server on a free port from the JSON data
 * file, builds OdooConnection objects and an AppPreferences session for the demo user, and drives
 * the Robolectric main looper until a condition holds. Tests call logIn during setup, waitFor
 * while the app loads, and settle after each test, so pending AsyncTasks end before the next test
 * begins.
 */
package es.cylevel.odoocrm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.utils.AppPreferences;
import odoostandin.OdooStandin;

/**
 * Test support: one Odoo stand-in per test JVM sandbox (data from stubs/odoo), its demo user's
 * session, and a wait for the app's background tasks.
 */
public final class OdooTestServer {

    public static final String DATABASE = "odoo";
    public static final String LOGIN = "demo@cylevel.es";
    public static final String PASSWORD = "demo";

    /**
     * Created on the first call to url and kept for the rest of the JVM. Because url is
     * synchronized, two callers cannot start two servers.
     */
    private static OdooStandin server;

    private OdooTestServer() {
    }

    /** The base URL of the stand-in, started on first use. */
    public static synchronized String url() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port, which is read back with getPort. The
                // path is relative to the working directory of the test run.
                server = OdooStandin.start(0, Paths.get("stubs/odoo/odoo-data.json"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return "http://127.0.0.1:" + server.getPort();
    }

    /** A connection of the demo user to "object" (or "common"). */
    public static OdooConnection connection(String path) throws Exception {
        return new OdooConnection(url(), DATABASE, LOGIN, PASSWORD, path);
    }

    /** The demo user's uid, as the stand-in authenticates it. */
    public static int uid() throws Exception {
        // Authenticates against the common endpoint on every call, so logIn always stores the uid
        // the server reports.
        return connection("common").authenticate();
    }

    /** Forgets any session of an earlier test (AppPreferences keeps one instance per JVM). */
    public static AppPreferences preferences(Context context) {
        // Clearing the static instance makes getInstance build a new one for this context, so an
        // AppPreferences object from an earlier test is not reused.
        AppPreferences.instance = null;
        return AppPreferences.getInstance(context);
    }

    /** Stores the demo user's session as the login screen does. */
    public static AppPreferences logIn(Context context) throws Exception {
        AppPreferences preferences = preferences(context);
        preferences.setUrlCrmOdoo(url());
        preferences.setDatabaseName(DATABASE);
        preferences.setEmailLogin(LOGIN);
        preferences.setPasswordLogin(PASSWORD);
        // The uid is fetched from the server before the session is marked as logged, and marking
        // it logged is the last step.
        preferences.setUidOdoo(uid());
        preferences.setUserLogged(true);
        return preferences;
    }

    /** Runs the main looper until the condition holds (background tasks use real threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline. Each pass idles the looper, checks the condition, then sleeps 20 ms
        // so the worker threads can make progress.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the main-thread work that is already posted first, because background task
            // results are delivered on the main looper; without this the condition would never
            // change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The condition is checked before the deadline, so a condition that holds when
                // time runs out still passes.
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's background tasks end, so that none of them posts into the next test. */
    public static void settle() {
        // The cast relies on AsyncTask.THREAD_POOL_EXECUTOR being a ThreadPoolExecutor. Settled
        // means no worker is running and nothing is queued.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }
}
