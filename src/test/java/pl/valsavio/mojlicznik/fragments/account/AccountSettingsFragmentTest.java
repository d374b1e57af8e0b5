/*
 * Exercises the account buttons on the main screen. Each test logs in, taps a button to open its
 * dialog, accepts it and checks the toast, then proves the change against the portal replacement
 * by submitting the log-in form again through a fresh launcher. accepted() clears toasts before
 * clicking, so its wait sees only the reply's toast; refused() expects a toast and no activity
 * started.
 */
package pl.valsavio.mojlicznik.fragments.account;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.LoginActivity;
import pl.valsavio.mojlicznik.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsFragmentTest {

    MainActivity main;

    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    /**
     * remember sets the form's "remember me" switch before submitting.
     */
    private void logIn(boolean remember) {
        main = Portal.next(Portal.submit(Portal.EMAIL, Portal.PASSWORD, remember), MainActivity.class);
        Portal.await(() -> ((TextView) main.findViewById(R.id.tb_title)).getText().length() > 0);
    }

    private MaterialDialog open(int buttonId) {
        Portal.tap(main.findViewById(buttonId));
        // The tap opens a dialog, which is then the latest one.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void accepted(MaterialDialog dialog, int toast) {
        // Clears the log-in's toasts, so the wait below is met only by this action's reply.
        ShadowToast.reset();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Portal.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private static void refused(String email, String password) {
        LoginActivity login = Portal.submit(email, password, false);
        Portal.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A refused log-in shows a toast and starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void changedEmailLogsIn() {
        logIn(false);
        MaterialDialog dialog = open(R.id.change_email);
        dialog.getInputEditText().setText("jan.nowy@example.com");
        accepted(dialog, R.string.account_email_changed);
        // The account screen shows the new address once the change is back from the server.
        Portal.await(() -> "jan.nowy@example.com".contentEquals(((TextView) main.findViewById(R.id.account_email)).getText()));

        // Fails unless the log-in with the new address opens the main screen.
        Portal.next(Portal.submit("jan.nowy@example.com", Portal.PASSWORD, false), MainActivity.class);
    }

    @Test
    public void changedPasswordLogsInAndAShortOrUnequalOneIsRefusedFirst() {
        logIn(false);
        MaterialDialog dialog = open(R.id.change_password);
        View form = dialog.getCustomView();
        EditText current = form.findViewById(R.id.current_password);
        EditText password = form.findViewById(R.id.new_password);
        EditText repeat = form.findViewById(R.id.new_password_repeat);
        current.setText(Portal.PASSWORD);
        password.setText("krotkie");
        repeat.setText("krotkie");
        // A seven-character password gets err_password and the dialog sends nothing.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.err_password), password.getError().toString());
        password.setText("NoweHaslo2026");
        // Unequal passwords get err_repeat_password on the repeat field; the null toast confirms
        // nothing was sent.
        repeat.setText("NoweHaslo2027");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(main.getString(R.string.err_repeat_password), repeat.getError().toString());
        assertNull(ShadowToast.getLatestToast());

        repeat.setText("NoweHaslo2026");
        accepted(dialog, R.string.account_password_changed);
        Portal.next(Portal.submit(Portal.EMAIL, "NoweHaslo2026", false), MainActivity.class);
    }

    @Test
    public void deletedAccountCanNoLongerLogIn() {
        logIn(false);
        accepted(open(R.id.delete_account), R.string.account_deleted);
        // Deleting the account sends the main screen back to the login form.
        Portal.next(main, LoginActivity.class);

        refused(Portal.EMAIL, Portal.PASSWORD);
    }

    @Test
    public void logOutShowsTheFormAndTheNextStartDoesNotLogIn() {
        // Remembered, so logging out must also forget the saved log-in.
        logIn(true);
        Portal.tap(main.findViewById(R.id.logout));
        LoginActivity form = Portal.next(main, LoginActivity.class);
        assertNull(shadowOf(form).getNextStartedActivity());

        // A new start after logging out stays on the form, though the email field is filled with
        // the last address.
        LoginActivity nextStart = Portal.launcher();
        assertNull(shadowOf(nextStart).getNextStartedActivity());
        assertEquals(Portal.EMAIL, ((EditText) nextStart.findViewById(R.id.email)).getText().toString());
    }
}
