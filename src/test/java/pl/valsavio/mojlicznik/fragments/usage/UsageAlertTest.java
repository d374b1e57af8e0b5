/*
 * Robolectric test of the usage tab's daily alert page. It sets a threshold both by typing into
 * the field and by dragging the bar drawn over the chart, stores it with the approve button, waits
 * until the sticky UserData on the bus holds the daily alarm, and then switches the alarm off
 * again. The page fills its field 5 s after the data arrives, so checks come after idling the main
 * looper past that delay, and the server returned by Portal.start is reset at the end to end the
 * session.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.rey.material.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.BaseActivity;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.utils.BusProvider;
import portalstub.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UsageAlertTest {

    /**
     * Kept so the test can reset the server and end the session.
     */
    PortalServer server;

    @Before
    public void startPortal() throws Exception {
        server = Portal.start();
    }

    /** The alert page once its chart and its field, filled 5 s after the data, are shown. */
    private static View alertPage(MainActivity main) {
        // Six seconds of main-looper time cover the field's 5 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        View page = UsageTab.page(main, UsageAlertFragment.class);
        new UsageTab.Drawn(page.findViewById(R.id.chart));
        return page;
    }

    private static float barY(View page) {
        // The y of the first circle drawn in the alert view, the point where a drag of the bar
        // starts.
        return new UsageTab.Drawn(page.findViewById(R.id.alert_view)).circles.get(0);
    }

    /** The soft keyboard, which Robolectric has not got, shown or hidden for the typing. */
    private static void keyboard(MainActivity main, boolean visible) throws Exception {
        // Sets BaseActivity's private keyboardVisible flag by reflection; if the field is renamed
        // this throws NoSuchFieldException.
        Field field = BaseActivity.class.getDeclaredField("keyboardVisible");
        field.setAccessible(true);
        field.set(main, visible);
    }

    private static Double dailyThreshold() {
        // The first alarm of type "D" on meter point 0, or null when there is none, which is how
        // the test sees the alert switched off.
        return BusProvider.get().getStickyEvent(UserData.class).response.meterPoints.get(0).alarms.stream()
                .filter(alarm -> alarm.type.equals("D")).map(alarm -> alarm.threshold).findFirst().orElse(null);
    }

    @Test
    public void aTypedOrDraggedThresholdIsStoredForTheDayAndShownAgainAndTheSwitchTurnsItOff() throws Exception {
        MainActivity main = UsageTab.open();
        Portal.tap(main.findViewById(R.id.alerts));
        // Typing after a drag of the bar but before the field's own setup, 5 s after the data.
        View early = UsageTab.page(main, UsageAlertFragment.class);
        new UsageTab.Drawn(early.findViewById(R.id.chart));
        View earlyBar = early.findViewById(R.id.alert_view);
        float y = barY(early);
        // Drags 40 px up, 20 px in from the bar's right edge.
        UsageTab.drag(earlyBar, earlyBar.getWidth() - 20, y, earlyBar.getWidth() - 20, y - 40);
        ((EditText) early.findViewById(R.id.alert_value)).setText("20");
        View page = alertPage(main);
        // Both the early drag and the early "20" are overwritten: once set up, the field shows the
        // stored 15.
        assertEquals("15.0000", UsageTab.text(page, R.id.alert_value));

        // The flag is set around the typing as a visible keyboard would set it.
        keyboard(main, true);
        ((EditText) page.findViewById(R.id.alert_value)).setText("30");
        keyboard(main, false);
        new UsageTab.Drawn(page.findViewById(R.id.chart));
        View bar = page.findViewById(R.id.alert_view);
        float at30 = barY(page);
        // A drag of zero length at the bar's y leaves the typed 30, so the bar stands at the typed
        // value.
        UsageTab.drag(bar, bar.getWidth() - 20, at30, bar.getWidth() - 20, at30);
        assertEquals(30, Float.parseFloat(UsageTab.text(page, R.id.alert_value)), 0.01);

        UsageTab.drag(bar, bar.getWidth() - 20, at30, bar.getWidth() - 20, at30 - 40);
        float dragged = Float.parseFloat(UsageTab.text(page, R.id.alert_value));
        // Dragging the bar up raises the threshold above 30.
        assertTrue(dragged > 30.5);

        Switch turnOn = page.findViewById(R.id.turn_alert);
        turnOn.setChecked(true);
        Portal.tap(page.findViewById(R.id.approve));
        // The stored daily threshold must equal the dragged value to within 0.001.
        Portal.await(() -> dailyThreshold() != null && Math.abs(dailyThreshold() - dragged) < 0.001);
        // Loading the page again shows the stored value.
        assertEquals(UsageTab.text(page, R.id.alert_value), UsageTab.text(alertPage(main), R.id.alert_value));

        page = UsageTab.page(main, UsageAlertFragment.class);
        ((Switch) page.findViewById(R.id.turn_alert)).setChecked(false);
        Portal.tap(page.findViewById(R.id.approve));
        Portal.await(() -> dailyThreshold() == null);
        // With the alarm switched off, the field shows "0" and the switch stays off.
        assertEquals("0", UsageTab.text(alertPage(main), R.id.alert_value));
        assertFalse(((Switch) page.findViewById(R.id.turn_alert)).isChecked());

        // A refused request (the session has ended) gives the button back.
        View approve = UsageTab.page(main, UsageAlertFragment.class).findViewById(R.id.approve);
        server.reset();
        Portal.tap(approve);
        Portal.await(approve::isEnabled);
    }
}
