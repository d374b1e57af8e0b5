package pl.valsavio.mojlicznik.activity;

import android.widget.EditText;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    @Test
    public void launcherStartsAndShowsItsForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        for (int id : new int[]{R.id.email, R.id.password, R.id.remember_me, R.id.login_button,
                R.id.register_link, R.id.password_reset_link}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void logInOpensTheMainScreenWithTheMeterPointsName() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(Portal.EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(Portal.PASSWORD);
        Portal.tap(login.findViewById(R.id.login_button));

        MainActivity main = Portal.next(login, MainActivity.class);
        TextView title = main.findViewById(R.id.tb_title);
        Portal.await(() -> "Dom".contentEquals(title.getText()));
    }
}
