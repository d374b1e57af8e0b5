/*
 * Covers the registration form that the login screen's register link opens. fill() types the same
 * password into both password fields and accepts the regulations before tapping register, so each
 * test varies only the remaining fields. The tests check a registration followed by a log-in, the
 * form's own field errors, the server's refusal message, and the terms and questions links.
 */
package pl.valsavio.mojlicznik.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.rey.material.widget.Switch;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    RegisterActivity register;

    @Before
    public void openTheFormFromTheLogin() throws Exception {
        Portal.start();
        LoginActivity login = Portal.launcher();
        login.findViewById(R.id.register_link).performClick();
        register = Portal.next(login, RegisterActivity.class);
    }

    /**
     * The values follow the order of the ids below; password fills both password fields.
     */
    private void fill(String email, String emailRepeat, String password, String ppe, String meter, String peselNip) {
        int[] ids = {R.id.email, R.id.email_repeat, R.id.password, R.id.password_repeat, R.id.ppe_number,
                R.id.counter_number, R.id.pesel_nip};
        String[] values = {email, emailRepeat, password, password, ppe, meter, peselNip};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) register.findViewById(ids[i])).setText(values[i]);
        }
        ((Switch) register.findViewById(R.id.accept_regulations)).setChecked(true);
        // Portal.tap waits over a second first, so the click is not dropped as a double tap.
        Portal.tap(register.findViewById(R.id.register_button));
    }

    /**
     * Null when the field shows no error.
     */
    private String error(int id) {
        CharSequence error = ((EditText) register.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void validFormCreatesAnAccountThatCanLogIn() {
        fill("anna@example.com", "anna@example.com", "Haslo12345", "590310600000000044", "90003456", "90020254321");
        // The form finishes only after the server accepted the registration.
        Portal.await(register::isFinishing);
        assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());

        Portal.next(Portal.submit("anna@example.com", "Haslo12345", false), MainActivity.class);
        // The forms' passwords and PESEL/NIP go in the requests' bodies, not in their addresses.
        List<String> sent = Portal.requests();
        // The list is the failure message, so a failure shows every request line that was sent.
        assertTrue(sent.toString(), sent.stream().anyMatch(line -> line.contains("UserRegister"))
                && sent.stream().noneMatch(line -> line.contains("Haslo12345") || line.contains("90020254321")));
    }

    @Test
    public void invalidFieldsShowTheirErrorsAndSendNothing() {
        // Against the valid fill above the email repeat differs, the password is seven characters
        // and the PESEL/NIP is two digits shorter, so each of those three fields should get its
        // own error.
        fill("anna@example.com", "anna@example.org", "krotkie", "590310600000000044", "90003456", "900202543");

        assertEquals(register.getString(R.string.error_invalid_pesel_nip), error(R.id.pesel_nip));
        assertEquals(register.getString(R.string.err_repeat_email), error(R.id.email_repeat));
        assertEquals(register.getString(R.string.err_password), error(R.id.password));
        // No toast means no server reply came, so the invalid form was not sent.
        assertTrue(register.findViewById(R.id.register_button).isEnabled());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void dataMatchingNoRecordShowsTheServersMessage() {
        // Only the meter number differs from the valid fill, so the form passes its own checks and
        // the server finds no record.
        fill("anna@example.com", "anna@example.com", "Haslo12345", "590310600000000044", "11111111", "90020254321");
        Portal.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Podane dane nie pasują do żadnego punktu poboru.", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
    }

    @Test
    public void termsOpenInADialogAndQuestionsInTheBrowser() {
        // The regulations label opens a dialog whose WebView loads the terms page.
        register.findViewById(R.id.regulations_label).performClick();
        Portal.await(() -> ShadowDialog.getLatestDialog() != null);
        WebView terms = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/regulamin-portalu.html", shadowOf(terms).getLastLoadedUrl());

        View button = register.findViewById(R.id.register_button);
        ViewGroup form = (ViewGroup) button.getParent();
        // The questions link is found as the view just after the register button in their parent.
        form.getChildAt(form.indexOfChild(button) + 1).performClick();
        Intent browser = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(register.getString(R.string.questions_answers_url), browser.getDataString());
    }

    /**
     * Depth-first search: returns the first view of the type in tree order, or null if there is
     * none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
