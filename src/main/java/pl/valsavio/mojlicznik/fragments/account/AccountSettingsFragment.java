/*
 * Binds four account actions on the fragment's view. The e-mail and password dialogs check their
 * input first and then send it through call. call posts the request, parses the reply as
 * EmailChange, and runs an OnAccepted callback only for an accepted reply. Any other reply becomes
 * an error toast. Accepted changes are written back into UserSession with the other stored values
 * kept, so later automatic log-ins use the new data. Deleting the account needs an accepted reply,
 * while logging out always ends the local session. Both end in endSession, which erases the stored
 * password and restarts the app.
 */
package pl.valsavio.mojlicznik.fragments.account;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.BaseActivity;
import pl.valsavio.mojlicznik.api.Urls;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.api.model.EmailChange;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.UserSession;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.OnSingleClickListener;
import timber.log.Timber;

/**
 * The account's own settings: the logged-in e-mail, change of e-mail and password, deleting the
 * account and logging out.
 */
public class AccountSettingsFragment extends BaseFragment {

    /**
     * Called with the parsed reply when the server accepted the call.
     */
    interface OnAccepted {
        /**
         * Runs only after call has seen success with an empty error and warning, and it is wrapped
         * in Safety.doRun.
         */
        void run(EmailChange reply);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the FragmentManager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Must run first: BaseFragment registers on the bus here, and the sticky events it replays
        // may reach handlers before the rest of this method runs.
        super.onViewCreated(view, savedInstanceState);

        // getView already returns the new view during onViewCreated, so showEmail's guard passes
        // here.
        showEmail();

        Utils.id(view, R.id.change_email).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showChangeEmailDialog();
            }
        });

        Utils.id(view, R.id.change_password).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showChangePasswordDialog();
            }
        });

        Utils.id(view, R.id.delete_account).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showDeleteAccountDialog();
            }
        });

        Utils.id(view, R.id.logout).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                logout();
            }
        });
    }

    /**
     * Also called from the e-mail change callback, which can arrive after the fragment lost its
     * view or activity. The guard then skips the refresh.
     */
    private void showEmail() {
        final View v = getView();
        final FragmentActivity activity = getActivity();

        if (v == null || activity == null) {
            return;
        }

        final TextView emailView = Utils.id(v, R.id.account_email);
        emailView.setText(UserSession.get().login(activity));
    }

    private void showChangeEmailDialog() {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Unlike the reset dialog on the log-in screen, the input starts empty (the prefill is
        // null).
        new MaterialDialog.Builder(activity)
                .theme(Theme.LIGHT)
                .title(R.string.account_change_email)
                .content(R.string.account_change_email_content)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .input(getString(R.string.account_new_email_hint), null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                    }
                })
                .autoDismiss(false)
                .positiveText(R.string.account_change)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final EditText inputEditText = dialog.getInputEditText();

                        if (inputEditText == null) {
                            return;
                        }

                        // Trimmed before the check and before sending, so the stored login never
                        // keeps the surrounding spaces.
                        final String newEmail = StringUtils.trimToEmpty(inputEditText.getText() + "");

                        if (!Utils.isValidEmail(newEmail)) {
                            inputEditText.setError(activity.getString(R.string.err_email));
                            return;
                        }

                        final RequestParams params = new RequestParams();
                        params.put("email", newEmail);

                        // The request starts before the dialog closes. The session changes only
                        // inside the callback, so a refused change keeps the old login.
                        call(activity, Urls.EMAIL_CHANGE, params, new OnAccepted() {
                            @Override
                            public void run(EmailChange reply) {
                                UserSession session = UserSession.get();
                                // Keeps the stored password and remember-me flag and swaps only
                                // the login. This lets a remembered automatic log-in use the new
                                // address.
                                session.login(activity, newEmail, session.password(activity), session.rememberMe(activity));
                                Utils.showToast(activity, activity.getString(R.string.account_email_changed), 3);
                                // Refreshes the e-mail label from the session just written.
                                showEmail();
                            }
                        });

                        // Closes without waiting for the reply; the result appears as a toast.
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

    private void showChangePasswordDialog() {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        new MaterialDialog.Builder(activity)
                .theme(Theme.LIGHT)
                .title(R.string.account_change_password)
                .customView(R.layout.dialog_change_password, true)
                .autoDismiss(false)
                .positiveText(R.string.account_change)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Without the custom layout there are no fields to read, so the click does
                        // nothing and the dialog stays open.
                        final View view = dialog.getCustomView();

                        if (view == null) {
                            return;
                        }

                        final EditText currentPassword = Utils.id(view, R.id.current_password);
                        final EditText newPassword = Utils.id(view, R.id.new_password);
                        final EditText newPasswordRepeat = Utils.id(view, R.id.new_password_repeat);

                        // Clears errors from the previous tap, so only the current failures are
                        // marked.
                        currentPassword.setError(null);
                        newPassword.setError(null);
                        newPasswordRepeat.setError(null);

                        final String currentStr = currentPassword.getText() + "";
                        final String passStr = newPassword.getText() + "";
                        final String repeatPassStr = newPasswordRepeat.getText() + "";

                        // The same rules as RegisterActivity: at least 8 characters, typed twice.
                        boolean currentValid = !TextUtils.isEmpty(currentStr);
                        // Example: "abc1234" has 7 characters and fails; "abc12345" has 8 and
                        // passes.
                        boolean passValid = !TextUtils.isEmpty(passStr) && passStr.length() >= 8;
                        // The repeat is compared only after the new password passes. Both
                        // new-password fields therefore carry either err_password or
                        // err_repeat_password, never a mix.
                        boolean repeatPassValid = passValid && TextUtils.equals(passStr, repeatPassStr);

                        if (!currentValid) {
                            currentPassword.setError(activity.getString(R.string.error_field_required));
                        }

                        if (!passValid) {
                            newPassword.setError(activity.getString(R.string.err_password));
                            newPasswordRepeat.setError(activity.getString(R.string.err_password));
                        } else if (!repeatPassValid) {
                            newPassword.setError(activity.getString(R.string.err_repeat_password));
                            newPasswordRepeat.setError(activity.getString(R.string.err_repeat_password));
                        }

                        // All three errors are set before this check, so the user sees every
                        // failing field in one tap.
                        if (!currentValid || !passValid || !repeatPassValid) {
                            return;
                        }

                        final RequestParams params = new RequestParams();
                        // The server gets the repeat as well, under "passwordConfirm", although it
                        // was already compared here.
                        params.put("oldPassword", currentStr);
                        params.put("password", passStr);
                        params.put("passwordConfirm", repeatPassStr);

                        call(activity, Urls.PASSWORD_CHANGE, params, new OnAccepted() {
                            @Override
                            public void run(EmailChange reply) {
                                UserSession session = UserSession.get();
                                // Only the password is replaced, so a remembered automatic log-in
                                // keeps working with the new password.
                                session.login(activity, session.login(activity), passStr, session.rememberMe(activity));
                                Utils.showToast(activity, activity.getString(R.string.account_password_changed), 3);
                            }
                        });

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

    private void showDeleteAccountDialog() {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // No autoDismiss(false) and no negative callback here, unlike the input dialogs, since
        // there is no input to check.
        new MaterialDialog.Builder(activity)
                .theme(Theme.LIGHT)
                .title(R.string.account_delete)
                .content(R.string.account_delete_confirm)
                .positiveText(R.string.account_delete)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Sends no params. The session ends only on an accepted reply; a refused
                        // delete shows its error and leaves the user logged in.
                        call(activity, Urls.USER_DELETE, new RequestParams(), new OnAccepted() {
                            @Override
                            public void run(EmailChange reply) {
                                Utils.showToast(activity, activity.getString(R.string.account_deleted), 3);
                                endSession(activity);
                            }
                        });
                    }
                })
                .show();
    }

    private void logout() {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The local session ends whatever the server replies.
        ValsavioRestClient.get(activity, Urls.USER_LOGOUT, new RequestParams(), new TextHttpResponseHandler() {
            // The reply body is only logged; both callbacks end the session the same way.
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Timber.d("UserLogout: " + responseString);
                endSession(activity);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Timber.e(throwable, "UserLogout failed: " + statusCode + " " + responseString);
                endSession(activity);
            }
        });
    }

    /**
     * Erases the stored password and restarts the app, which opens the login form.
     */
    private static void endSession(final FragmentActivity activity) {
        // Uses the activity captured when the action began, not getActivity, so it still runs when
        // the reply arrives after this fragment lost its view.
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                UserSession.get().logout(activity, true);
                // Only a BaseActivity can be restarted; any other host keeps running with its
                // stored session cleared.
                if (activity instanceof BaseActivity) {
                    Utils.restartApp((BaseActivity) activity);
                }
            }
        });
    }

    /**
     * POST with the given params; the reply is parsed as EmailChange. A reply with success and no
     * error or warning goes to onAccepted, otherwise its error or warning is shown as a toast.
     */
    private static void call(final Context context, final String url, final RequestParams params, final OnAccepted onAccepted) {
        // Shared by the e-mail, password and delete actions. Each one supplies only its URL,
        // params and OnAccepted.
        ValsavioRestClient.post(context, url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                Timber.d(url + ": " + responseString);
                final EmailChange reply = parse(responseString);

                // Example: {"success":true,"error":"x"} is refused and shows "x";
                // {"success":false} with no message shows unknown_error.
                if (reply != null && reply.success
                        && StringUtils.isEmpty(reply.error) && StringUtils.isEmpty(reply.warning)) {
                    Safety.doRun(new Safety.Fn() {
                        @Override
                        public void run() {
                            onAccepted.run(reply);
                        }
                    });
                } else {
                    showError(context, reply);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Timber.e(throwable, url + " failed: " + statusCode + " " + responseString);
                // The failure body is parsed too, so a server's JSON error text still reaches the
                // toast.
                showError(context, parse(responseString));
            }
        });
    }

    /**
     * Catches every Throwable, so malformed JSON gives null and showError then falls back to
     * unknown_error.
     */
    private static EmailChange parse(String responseString) {
        try {
            return ValsavioRestClient.getGson().fromJson(responseString, EmailChange.class);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private static void showError(Context context, EmailChange reply) {
        String message = null;
        if (reply != null) {
            // The error wins over the warning. The reply's response text is never shown here,
            // unlike the password reset reply on the log-in screen.
            message = StringUtils.isEmpty(reply.error) ? reply.warning : reply.error;
        }
        if (StringUtils.isEmpty(message)) {
            message = context.getString(R.string.unknown_error);
        }
        Utils.showToast(context, message, 6);
    }
}
