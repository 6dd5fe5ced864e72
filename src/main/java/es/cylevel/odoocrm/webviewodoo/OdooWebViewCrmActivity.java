/*
 * Hosts the Odoo CRM web client in a WebView, signs the user in automatically and returns to the
 * login screen on logout. onCreate opens baseUrl plus /web/login unless saved state restores the
 * WebView history. Each finished page passes through CrmWebViewClient. On a login page of the
 * configured host, it runs a script that fills in stored credentials, sets loggedIn through the
 * Android JavaScript bridge and submits the form. Pages whose URL contains "action" hide the
 * loading views and show the WebView and maps button. A navigation to a session/logout URL clears
 * the stored session and opens LoginActivity.
 */
package es.cylevel.odoocrm.webviewodoo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import es.cylevel.odoocrm.R;
import es.cylevel.odoocrm.login.LoginActivity;
import es.cylevel.odoocrm.map.GoogleMapsActivity;
import es.cylevel.odoocrm.utils.AppPreferences;
import es.cylevel.odoocrm.utils.NetworkUtils;

public class OdooWebViewCrmActivity extends AppCompatActivity implements CloseAppDialogFragment.CloseAppListener {

    private WebView webView;
    private ProgressBar progressBar;
    private TextView loadingText;
    private FloatingActionButton mapsButton;

    private AppPreferences sessionPrefs;

    /**
     * Read once in onCreate from preferences; isCrmHost falls back to preferences when this is
     * null.
     */
    private String baseUrl;
    /**
     * Set to true only from page JavaScript through LoginJsBridge.setLogIn, which stops autoLogin
     * from running again on a later login page. It is not saved in onSaveInstanceState, so a
     * recreated activity starts with it false.
     */
    private boolean loggedIn;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_odoo);

        sessionPrefs = AppPreferences.getInstance(getApplicationContext());

        progressBar = findViewById(R.id.progressBarWebViewCrm);
        loadingText = findViewById(R.id.textViewLoading);
        webView = findViewById(R.id.webviewcrm);

        mapsButton = findViewById(R.id.fabGoogleMaps);
        mapsButton.setOnClickListener(new OpenMapsListener());

        //BOTÓN ATRAS
        FloatingActionButton buttonBack = findViewById(R.id.fabGoBack);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new CrmWebViewClient());

        //Metodo expuesto para JavaScript.
        webView.addJavascriptInterface(new LoginJsBridge(this), "Android");

        baseUrl = sessionPrefs.getUrlCrmOdoo();

        // A recreated screen (rotation) reloads the pages saved in onSaveInstanceState.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.clearCache(true);

            webView.loadUrl(baseUrl + "/web/login");
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(OdooWebViewCrmActivity.this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onBackPressed() {
        // Indexes 0 and 1 open the close dialog instead of navigating, so back never reaches the
        // first history entry. For example, at index 3 back goes to index 2, and at index 1 it
        // asks to close.
        if (webView.copyBackForwardList().getCurrentIndex() < 2) {
            showCloseDialog();
        } else if (webView.canGoBack()) {
            webView.goBack();
        }
    }


    // CREAMOS LA VENTANA DE DIALOGO
    public void showCloseDialog() {
        new CloseAppDialogFragment().show(getSupportFragmentManager(),"CloseOdooWebViewDialogFragment");
    }


    @Override
    public void onCloseConfirmed(DialogFragment dialog) {
        dialog.dismiss();
        finish();
    }


    @Override
    public void onCloseCancelled(DialogFragment dialog) {

    }


    class OpenMapsListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(OdooWebViewCrmActivity.this, GoogleMapsActivity.class);
            startActivity(intent);
        }
    }


    public class LoginJsBridge {

        Context context;

        LoginJsBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void setLogIn() {
            loggedIn = true;
        }
    }



    public class CrmWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The URL is matched case-insensitively anywhere, so login URLs with query strings
            // also match. autoLogin runs only while loggedIn is false and only for the configured
            // host, so stored credentials are typed only into that host's login form.
            if (url.toLowerCase().contains("/web/login")) {
                if (!loggedIn && isCrmHost(url)) {
                    autoLogin();
                }
            } else if (url.toLowerCase().contains("action")) {
                if (webView.getVisibility() != View.VISIBLE) {
                    webView.setVisibility(View.VISIBLE);
                }
                if (progressBar.getVisibility() != View.GONE) {
                    progressBar.setVisibility(View.GONE);
                }
                if (loadingText.getVisibility() != View.GONE){
                    loadingText.setVisibility(View.GONE);
                }
                if(mapsButton.getVisibility() == View.GONE) {
                    mapsButton.setVisibility(View.VISIBLE);
                }
            }
        }


        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads go through checkLogoutUrl, which always returns false, so the WebView
            // itself loads every URL, the logout URL included.
            return checkLogoutUrl(Uri.parse(url));
        }


        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return checkLogoutUrl(request.getUrl());
        }


        /**
         * The hosts must match case-insensitively. With equal schemes the ports must match too
         * (getPort gives -1 when none is given). A different scheme passes only when an http base
         * meets an https page, and then on any port.
         */
        private boolean isCrmHost(String url) {
            String base = baseUrl != null ? baseUrl : sessionPrefs.getUrlCrmOdoo();
            if (base == null || url == null) {
                return false;
            }
            Uri baseUri = Uri.parse(base);
            Uri pageUri = Uri.parse(url);
            String baseHost = baseUri.getHost();
            String baseScheme = baseUri.getScheme();
            String pageScheme = pageUri.getScheme();
            if (baseHost == null || baseScheme == null || pageScheme == null
                    || !baseHost.equalsIgnoreCase(pageUri.getHost())) {
                return false;
            }
            if (baseScheme.equalsIgnoreCase(pageScheme)) {
                return baseUri.getPort() == pageUri.getPort();
            }
            return "http".equalsIgnoreCase(baseScheme) && "https".equalsIgnoreCase(pageScheme);
        }


        //CHECK LAS SESION LOGOUT
        private boolean checkLogoutUrl(Uri uri) {
            // The whole lowercased URL is searched for the substring, so any URL containing
            // session/logout clears the stored session, opens LoginActivity and finishes this
            // activity.
            if (uri.toString().toLowerCase().contains("session/logout")){
                sessionPrefs.clearSession();

                Intent intent = new Intent(OdooWebViewCrmActivity.this, LoginActivity.class);
                startActivity(intent);

                OdooWebViewCrmActivity.this.finish();
            }
            return false;
        }


        private void autoLogin() {
            // Without a network the form cannot be submitted, so the user is sent back to
            // LoginActivity and this activity ends.
            if (!NetworkUtils.isNetworkAvailable(OdooWebViewCrmActivity.this)) {
                Toast.makeText(OdooWebViewCrmActivity.this, R.string.internet_not_available, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(OdooWebViewCrmActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            String emailUser;
            String passwordUser;

            // An intent extra is stored and used only while preferences hold no value yet.
            // Otherwise the stored value is used, so a later launch with different extras keeps
            // the first saved credentials.
            Intent intent = getIntent();

            emailUser = intent.getStringExtra("email-login");
            passwordUser = intent.getStringExtra("password-login");

            if (!sessionPrefs.isUserLogged()) {
                sessionPrefs.setUserLogged(true);
            }

            if (emailUser != null && sessionPrefs.getEmailLogin().isEmpty()) {
                sessionPrefs.setEmailLogin(emailUser);
            } else {
                emailUser = sessionPrefs.getEmailLogin();
            }
            if (passwordUser !=null && sessionPrefs.getPasswordLogin().isEmpty()) {
                sessionPrefs.setPasswordLogin(passwordUser);
            } else {
                passwordUser = sessionPrefs.getPasswordLogin();
            }

            //INICIO SCRIPT
            String scriptCrmOdoo = "var login = function () {" +
                    "try{" +
                    "document.getElementById('login').value="+JSONObject.quote(emailUser)+";" +
                    "document.getElementById('password').value="+JSONObject.quote(passwordUser)+";" +
                    "var db_input = document.getElementById('db');" +
                    "if (db_input != null) {" +
                    "db_input.value="+JSONObject.quote(sessionPrefs.getDatabaseName())+";" +
                    "}" +
                    "window.Android.setLogIn();" +
                    "var form = document.forms[0];" +
                    "var button = document.querySelectorAll('[type=\"submit\"]')[0];" +
                    "button.click();" +

                    "}catch(e){}" +
                    "};" +
                    "login();";
            // Runs the script in the currently loaded page; the null callback discards its result.
            webView.evaluateJavascript(scriptCrmOdoo, null);
        }
    }

}
