/*
 * A single shared instance stores username, password and a remember-me flag in private
 * SharedPreferences named after this class. The session counts as logged in whenever a non-empty
 * password is stored.
 */
package pl.valsavio.mojlicznik.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserSession {

    private static final String username = "username";
    private static final String password = "password";
    private static final String rememberMe = "rememberMe";

    private static final UserSession INSTANCE = new UserSession();

    public static UserSession get() {
        return INSTANCE;
    }

    private UserSession() {
    }

    /**
     * Writes all three values in one edit. apply() updates memory at once and saves to disk in the
     * background.
     */
    public void login(Context context, String username, String password, boolean rememberMe){
        getPrefs(context)
                .edit()
                .putString(UserSession.password, password)
                .putString(UserSession.username, username)
                .putBoolean(UserSession.rememberMe, rememberMe)
                .apply();
    }


    /**
     * Returns null if no username was ever saved, while password() falls back to "".
     */
    public String login(Context context) {
        return getPrefs(context).getString(username, null);
    }

    public String password(Context context) {
        return getPrefs(context).getString(password, "");
    }

    public boolean isLogged(Context context) {
        return !getPrefs(context).getString(password, "").isEmpty();
    }

    public boolean rememberMe(Context context) {
        return getPrefs(context).getBoolean(rememberMe, false);
    }

    /**
     * When eraseUserData is true, the username stays while the password becomes "" and rememberMe
     * false, so isLogged turns false. When it is false, the same values are rewritten and the
     * session stays logged in. Both paths then reset the current selection to 0 and reinitialise
     * the dates in Utils.
     */
    public void logout(Context context, boolean eraseUserData){

        if(eraseUserData){
            login(context,login(context), "", false);
        } else {
            login(context, login(context), password(context), rememberMe(context));
        }

        Utils.setCurrentSelection(0);
        Utils.initDates();
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(UserSession.class.getCanonicalName(), Context.MODE_PRIVATE);
    }

}
