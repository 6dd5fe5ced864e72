/*
 * Launcher that either sends a stored session straight to the contacts list or shows a login form.
 * A valid form starts LoginTask, which authenticates off the main thread. On success it saves the
 * URL, database, email, password and uid in AppPreferences and opens the contacts list; otherwise
 * it shows an error on the form and enables the button again.
 */
package es.cylevel.odoocrm.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.connection.OdooConnection;
import es.cylevel.odoocrm.contact.contactslist.ContactsListActivity;
import es.cylevel.odoocrm.odooxmlrpc.XMLRPCException;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.utils.ValidationUtils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

/**
 * Launcher: logs in to the Odoo server and keeps the session, or goes straight to the contacts
 * list when a session is stored.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText urlInput;
    private EditText databaseInput;
    private EditText emailInput;
    private EditText passwordInput;
    private Button loginButton;
    private ProgressBar progressBar;
    private TextView errorText;
    private AppPreferences session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppPreferences.getInstance(getApplicationContext());
        // The check runs before setContentView, and the early return leaves every view field null,
        // so no later code may touch them on this path.
        if (session.isUserLogged()) {
            openContactsList();
            return;
        }
        setContentView(R.layout.activity_login);

        urlInput = findViewById(R.id.editTextUrlLogin);
        databaseInput = findViewById(R.id.editTextDatabaseLogin);
        emailInput = findViewById(R.id.editTextEmailLogin);
        passwordInput = findViewById(R.id.editTextPasswordLogin);
        progressBar = findViewById(R.id.progressBarLogin);
        errorText = findViewById(R.id.textViewErrorLogin);
        loginButton = findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    /**
     * Every field except the password is trimmed, so spaces typed into a password are kept. Empty
     * fields are checked before the email format, so an empty form shows only the empty-fields
     * message.
     */
    private void attemptLogin() {
        String url = urlInput.getText().toString().trim();
        String database = databaseInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        if (url.isEmpty() || database.isEmpty() || email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_empty_fields));
        } else if (!ValidationUtils.isValidEmail(email)) {
            showError(getString(R.string.login_invalid_email));
        } else {
            errorText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Disabling the button stops a second LoginTask from starting while one is running;
            // showError enables it again.
            loginButton.setEnabled(false);
            new LoginTask(this, url, database, email, password).execute();
        }
    }

    private void showError(String error) {
        progressBar.setVisibility(View.GONE);
        loginButton.setEnabled(true);
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * finish removes the login screen, so pressing back from the contacts list does not return to
     * it.
     */
    private void openContactsList() {
        startActivity(new Intent(this, ContactsListActivity.class));
        finish();
    }

    /**
     * A static nested class with a WeakReference does not keep the activity alive while the
     * network call runs.
     */
    static class LoginTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<LoginActivity> activityReference;
        private final String url;
        private final String database;
        private final String email;
        private final String password;
        /**
         * Holds a string resource id. It stays 0 when the call completed, so onPostExecute can
         * tell a refused login apart from a failed call.
         */
        private int error;

        LoginTask(LoginActivity activity, String url, String database, String email, String password) {
            this.activityReference = new WeakReference<>(activity);
            this.url = url;
            this.database = database;
            this.email = email;
            this.password = password;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                return new OdooConnection(url, database, email, password, "common").authenticate();
            } catch (MalformedURLException e) {
                error = R.string.login_invalid_url;
            } catch (XMLRPCException e) {
                error = R.string.login_server_error;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer uid) {
            LoginActivity activity = activityReference.get();
            // The activity may have been collected or be closing by the time the task ends, and
            // then the result is dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // A positive uid means success. The logged flag is set only after all the credentials
            // are stored.
            if (uid > 0) {
                activity.session.setUrlCrmOdoo(url);
                activity.session.setDatabaseName(database);
                activity.session.setEmailLogin(email);
                activity.session.setPasswordLogin(password);
                activity.session.setUidOdoo(uid);
                activity.session.setUserLogged(true);
                activity.openContactsList();
            } else {
                // uid 0 with error still 0 means the server answered but refused the login, so
                // login_refused is shown.
                activity.showError(activity.getString(error != 0 ? error : R.string.login_refused));
            }
        }
    }
}
