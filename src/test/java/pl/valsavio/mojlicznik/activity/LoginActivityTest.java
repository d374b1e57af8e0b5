package pl.valsavio.mojlicznik.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.valsavio.mojlicznik.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherStartsAndShowsItsForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        for (int id : new int[]{R.id.email, R.id.password, R.id.remember_me, R.id.login_button,
                R.id.register_link, R.id.password_reset_link}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
