/*
 * Keeps the app's small persistent state (tutorial flag, login flag, server URL, email, password,
 * database name and numeric user id) in one private SharedPreferences file, each value under the
 * name of a PreferenceKey constant. getInstance must run once with a Context before any accessor
 * is used, because the constructor fills the static prefs and editor that every getter and setter
 * reads. Setters all write through the one shared editor and apply asynchronously. clearSession
 * removes every key except the tutorial flag in a single apply.
 */
package es.cylevel.odoocrm.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * Static and shared by every caller; only the constructor assigns it, so it stays null until
     * getInstance has been called once.
     */
    static SharedPreferences prefs;
    /**
     * One editor reused by all setters and by clearSession, so each apply commits whatever edits
     * are pending on it at that moment.
     */
    static SharedPreferences.Editor editor;

    public static AppPreferences instance;


    /**
     * Only the preferences and editor are kept from the context; the context itself is not stored.
     */
    private AppPreferences(Context context) {
        prefs = context.getSharedPreferences("mysharedpreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * The first call builds the instance. Later calls ignore their context and return that same
     * object.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }

        return instance;
    }

    public void setTutorialShown(boolean isShown) {
        editor.putBoolean(PreferenceKey.IS_TUTORIAL_SHOWN.name(), isShown).apply();
    }

    public boolean isTutorialShown() {
        return prefs.getBoolean(PreferenceKey.IS_TUTORIAL_SHOWN.name(), false);
    }

    public void setUserLogged(boolean isUserLogged) {
        editor.putBoolean(PreferenceKey.IS_USER_LOGGED.name(), isUserLogged).apply();
    }

    public boolean isUserLogged() {
        return prefs.getBoolean(PreferenceKey.IS_USER_LOGGED.name(), false);
    }

    public void setUrlCrmOdoo(String urlCrmOdoo) {
        editor.putString(PreferenceKey.URL_CRM_ODOO.name(), urlCrmOdoo).apply();
    }

    public String getUrlCrmOdoo() {
        // A value that was never stored reads as an empty string, not null. The same holds for the
        // other string getters.
        return prefs.getString(PreferenceKey.URL_CRM_ODOO.name(), "");
    }

    public void setEmailLogin(String emailLogin) {
        editor.putString(PreferenceKey.EMAIL_LOGIN.name(), emailLogin).apply();
    }

    public String getEmailLogin() {
        return prefs.getString(PreferenceKey.EMAIL_LOGIN.name(), "");
    }

    public void setPasswordLogin(String passwordLogin) {
        editor.putString(PreferenceKey.PASSWORD_LOGIN.name(), passwordLogin).apply();
    }

    public String getPasswordLogin() {
        return prefs.getString(PreferenceKey.PASSWORD_LOGIN.name(), "");
    }

    public void setDatabaseName(String databaseName) {
        editor.putString(PreferenceKey.DATABASE_NAME.name(), databaseName).apply();
    }

    public String getDatabaseName() {
        return prefs.getString(PreferenceKey.DATABASE_NAME.name(), "");
    }

    public void setUidOdoo(int uidOdoo) {
        editor.putInt(PreferenceKey.UID_ODOO.name(), uidOdoo).apply();
    }

    public int getUidOdoo() {
        // Returns 0 when no id has been stored, for example after clearSession.
        return prefs.getInt(PreferenceKey.UID_ODOO.name(), 0);
    }

    /**
     * IS_TUTORIAL_SHOWN is not removed, so the tutorial flag survives a logout.
     */
    public void clearSession() {
        editor.remove(PreferenceKey.URL_CRM_ODOO.name());
        editor.remove(PreferenceKey.IS_USER_LOGGED.name());
        editor.remove(PreferenceKey.EMAIL_LOGIN.name());
        editor.remove(PreferenceKey.PASSWORD_LOGIN.name());
        editor.remove(PreferenceKey.DATABASE_NAME.name());
        editor.remove(PreferenceKey.UID_ODOO.name());
        // One apply commits all six removals together.
        editor.apply();
    }

    /**
     * The constant names are the stored keys, so renaming a constant makes values saved under the
     * old name unreachable.
     */
    public enum PreferenceKey {
        IS_TUTORIAL_SHOWN,
        IS_USER_LOGGED,
        URL_CRM_ODOO,
        EMAIL_LOGIN,
        PASSWORD_LOGIN,
        DATABASE_NAME,
        UID_ODOO
    }
}
