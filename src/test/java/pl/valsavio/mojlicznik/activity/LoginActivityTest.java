package pl.valsavio.mojlicznik.activity;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Resets the portal and the app's static state; each test then starts the app itself.
     */
    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    @Test
    public void launcherStartsAndShowsItsForm() {
        LoginActivity activity = Portal.launcher();

        for (int id : new int[]{R.id.email, R.id.password, R.id.remember_me, R.id.login_button,
                R.id.register_link, R.id.password_reset_link}) {
            // isShown needs the view and every parent to be visible.
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void logInOpensTheMainScreenWithTheMeterPointsName() {
        MainActivity main = Portal.logIn();
        // The title is the first meter point's name from the portal's data.
        assertEquals("Dom", ((TextView) main.findViewById(R.id.tb_title)).getText().toString());
    }

    @Test
    public void refusedLogInStaysOnTheForm() {
        LoginActivity wrong = Portal.submit(Portal.EMAIL, "wrong-password", false);
        Portal.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's own message is shown as it came.
        assertEquals("Nieprawidłowy adres e-mail lub hasło.", ShadowToast.getTextOfLatestToast());
        // A refused log-in starts no activity.
        assertNull(shadowOf(wrong).getNextStartedActivity());

        LoginActivity empty = Portal.submit(Portal.EMAIL, "", false);
        // An empty password is refused by the form itself.
        assertEquals(empty.getString(R.string.err_password), ((EditText) empty.findViewById(R.id.password)).getError().toString());
        // The form stays usable after the refusal.
        assertTrue(empty.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void rememberMeLogsInByItselfOnTheNextStart() {
        Portal.next(Portal.submit(Portal.EMAIL, Portal.PASSWORD, true), MainActivity.class);

        LoginActivity nextStart = Portal.launcher();
        // Remembered credentials log in on the next start with no tap.
        Portal.next(nextStart, MainActivity.class);
    }

    @Test
    public void withoutRememberMeTheNextStartShowsTheFilledForm() {
        Portal.next(Portal.submit(Portal.EMAIL, Portal.PASSWORD, false), MainActivity.class);

        LoginActivity nextStart = Portal.launcher();
        // Without remember me only the email is kept, and nothing starts.
        assertEquals(Portal.EMAIL, ((EditText) nextStart.findViewById(R.id.email)).getText().toString());
        assertTrue(nextStart.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(nextStart).getNextStartedActivity());
    }

    @Test
    public void passwordResetShowsTheServersReply() {
        assertEquals("Na adres " + Portal.EMAIL + " wysłaliśmy instrukcję ustawienia nowego hasła.", resetPassword(Portal.EMAIL));
        assertEquals("Nie ma konta o adresie nikt@example.com.", resetPassword("nikt@example.com"));
    }

    private static String resetPassword(String email) {
        LoginActivity login = Portal.launcher();
        login.findViewById(R.id.password_reset_link).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getInputEditText().setText(email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Cleared after the click so that the wait below sees only the reply's toast.
        ShadowToast.reset();
        Portal.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
