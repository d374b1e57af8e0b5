/*
 * Runs the log-in form and its password reset dialog. A log-in posts the e-mail and password to
 * Urls.USER_LOGIN. It counts as accepted only when the reply parses, has success set, and has no
 * error or warning; then UserSession stores the credentials and the main screen for the current
 * orientation replaces this activity. Any other outcome shows a toast and leaves the form as it
 * was. The reset dialog sends a GET with one e-mail and shows the reply as a toast, without
 * touching the session.
 */
package pl.valsavio.mojlicznik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.rey.material.widget.Switch;

import cz.msebera.android.httpclient.Header;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.Urls;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.api.model.EmailChange;
import pl.valsavio.mojlicznik.api.model.LoginResponse;
import pl.valsavio.mojlicznik.utils.UserSession;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.OnSingleClickListener;
import timber.log.Timber;

/**
 * Launcher: the log-in form. With a remembered session it logs in again with the stored login and
 * password (the server knows the session by a cookie that a new process lacks) and goes on to the
 * main screen.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Bound in onCreate right after setContentView. The click handlers and the response callbacks
     * read these fields, so none of them may run before that.
     */
    EditText email;
    EditText password;
    Switch rememberMe;
    View loginButton;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        rememberMe = findViewById(R.id.remember_me);
        loginButton = findViewById(R.id.login_button);

        // Tapping the label flips the switch, so the label acts as part of the switch.
        Utils.id(this, R.id.remember_me_label).setOnClickListener(view -> rememberMe.toggle());

        loginButton.setOnClickListener(new OnSingleClickListener() {
            @Override public void onSingleClick(View v) {
                attemptLogin();
            }
        });

        Utils.id(this, R.id.register_link).setOnClickListener(view ->
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class)));

        Utils.id(this, R.id.password_reset_link).setOnClickListener(view -> showPasswordResetDialog());

        // The stored login fills the e-mail field even when remember-me is off; a null login
        // leaves the field empty.
        UserSession session = UserSession.get();
        String storedLogin = session.login(this);
        if (storedLogin != null) {
            email.setText(storedLogin);
        }
        rememberMe.setChecked(session.rememberMe(this));

        // A recreated activity (e.g. after a rotation) does not send the stored login again.
        if (savedInstanceState == null && session.isLogged(this) && session.rememberMe(this)) {
            // This path skips attemptLogin, so the stored values are not checked for emptiness and
            // the keyboard is not touched. remember is passed as true because the condition above
            // already required the stored flag, so an accepted reply stores the same choice again.
            login(storedLogin, session.password(this), true);
        }
    }

    /**
     * Checks the form the way RegisterActivity does and logs in.
     */
    void attemptLogin() {
        // Runs before validation, so the keyboard also goes away when a field is rejected.
        Utils.hideSoftKeyboard(this);

        // Clears errors from the previous attempt, so only the current failures are shown.
        email.setError(null);
        password.setError(null);

        // Converts the Editable text to a String. Nothing is trimmed: an e-mail of "  " is not
        // empty, so it passes the check and is sent as typed.
        String emailStr = email.getText() + "";
        String passStr = password.getText() + "";

        // Only emptiness is checked here, with no e-mail format check. Both flags are computed
        // before anything is shown, so an attempt with both fields empty marks both fields at
        // once.
        boolean emailValid = !TextUtils.isEmpty(emailStr);
        boolean passValid = !TextUtils.isEmpty(passStr);

        if (!emailValid) {
            email.setError(getString(R.string.err_email));
        }

        if (!passValid) {
            password.setError(getString(R.string.err_password));
        }

        if (emailValid && passValid) {
            login(emailStr, passStr, rememberMe.isChecked());
        }
    }

    /**
     * Sends the credentials as form params "email" and "password". They reach UserSession only if
     * the reply is accepted, so a rejected attempt leaves the stored session as it was.
     */
    void login(final String emailStr, final String passStr, final boolean remember) {
        RequestParams params = new RequestParams();
        params.put("email", emailStr);
        params.put("password", passStr);

        // Disabled while the request runs, so another tap cannot send a second request; both
        // callbacks enable it again.
        loginButton.setEnabled(false);
        showProgress(R.id.progress);
        ValsavioRestClient.post(this, Urls.USER_LOGIN, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                loginButton.setEnabled(true);
                hideProgress(R.id.progress);
                Timber.d("UserLogin: " + responseString);

                // A 2xx reply can still be refused. For example, {"success":true,"warning":"w"}
                // has a non-empty warning, so it goes to showLoginError and shows "w".
                LoginResponse loginResponse = parse(responseString, LoginResponse.class);
                if (loginResponse != null && loginResponse.success
                        && StringUtils.isEmpty(loginResponse.error)
                        && StringUtils.isEmpty(loginResponse.warning)) {
                    UserSession.get().login(LoginActivity.this, emailStr, passStr, remember);
                    openMainScreen();
                } else {
                    showLoginError(loginResponse);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                loginButton.setEnabled(true);
                hideProgress(R.id.progress);
                Timber.e(throwable, "UserLogin failed: " + statusCode + " " + responseString);
                // The error body is parsed too, so a JSON error from the server still shows its
                // message. A body that does not parse gives null, which shows unknown_error.
                showLoginError(parse(responseString, LoginResponse.class));
            }
        });
    }

    /**
     * The reply parsed as the given model; null when it is not one.
     */
    private static <T> T parse(String responseString, Class<T> model) {
        // Catches every Throwable, so malformed JSON makes the callback show a generic error
        // instead of crashing it. Gson also returns null for a null body.
        try {
            return ValsavioRestClient.getGson().fromJson(responseString, model);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private void showLoginError(LoginResponse loginResponse) {
        String message = null;
        if (loginResponse != null) {
            // The error wins over the warning. If error is "" and warning is "w", the toast shows
            // "w"; if both are empty, it shows unknown_error.
            message = StringUtils.isEmpty(loginResponse.error) ? loginResponse.warning : loginResponse.error;
        }
        if (StringUtils.isEmpty(message)) {
            message = getString(R.string.unknown_error);
        }
        Utils.showToast(this, message, 6);
    }

    private void openMainScreen() {
        // landscape was set in BaseActivity.onCreate, so a landscape device opens
        // MainActivityTablet.
        Intent intent = new Intent(this, landscape ? MainActivityTablet.class : MainActivity.class);
        // Utils.restartApp copies the old screen's extras (e.g. an opened message) onto the
        // launcher intent; they go on to the main screen.
        intent.putExtras(getIntent());
        startActivity(intent);
        // Finishing removes the form from the back stack, so Back on the main screen does not
        // return to it.
        finish();
    }

    /**
     * autoDismiss(false) keeps the dialog open when the positive button gets an invalid e-mail, so
     * the error can be shown on the field. Only a sent request or Cancel closes it.
     */
    void showPasswordResetDialog() {
        new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .title(R.string.password_reset_title)
                .content(R.string.password_reset_content)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .input(getString(R.string.login_email_hint), email.getText().toString(), false, new MaterialDialog.InputCallback() {
                    // Left empty because the positive callback reads the text straight from the
                    // input field.
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                    }
                })
                .autoDismiss(false)
                .positiveText(R.string.password_reset_button)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final EditText inputEditText = dialog.getInputEditText();

                        if (inputEditText == null) {
                            return;
                        }

                        String emailStr = StringUtils.trimToEmpty(inputEditText.getText() + "");
                        if (!Utils.isValidEmail(emailStr)) {
                            inputEditText.setError(getString(R.string.err_email));
                            return;
                        }

                        resetPassword(emailStr);
                        // Closes as soon as the request starts; the reply arrives later as a
                        // toast.
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Unlike login, this sends a GET and does not disable any button while it runs.
     */
    void resetPassword(String emailStr) {
        RequestParams params = new RequestParams();
        params.put("email", emailStr);

        showProgress(R.id.progress);
        ValsavioRestClient.get(this, Urls.PASSWORD_RESET, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                hideProgress(R.id.progress);
                Timber.d("PasswordReset: " + responseString);
                // On success the fallback is password_reset_sent, so a reply with no message at
                // all is reported as sent. The success flag is not read.
                showPasswordResetReply(parse(responseString, EmailChange.class), getString(R.string.password_reset_sent));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                hideProgress(R.id.progress);
                Timber.e(throwable, "PasswordReset failed: " + statusCode + " " + responseString);
                showPasswordResetReply(parse(responseString, EmailChange.class), getString(R.string.unknown_error));
            }
        });
    }

    /**
     * Shows the reply's error, else its warning, else its text, else the fallback.
     */
    private void showPasswordResetReply(EmailChange reply, String fallback) {
        // Example: error "", warning "", response "r" shows "r". If all three are empty, or the
        // reply did not parse, the fallback is shown.
        String message = null;
        if (reply != null) {
            if (!StringUtils.isEmpty(reply.error)) {
                message = reply.error;
            } else if (!StringUtils.isEmpty(reply.warning)) {
                message = reply.warning;
            } else {
                message = reply.response;
            }
        }
        if (StringUtils.isEmpty(message)) {
            message = fallback;
        }
        Utils.showToast(this, message, 6);
    }
}
