/*
 * Robolectric tests of the push listener service and of opening its notifications. Setup logs in
 * and turns alarms on for two meter points. It also sets a threshold with type "m" on one of them
 * and waits until all three requests have succeeded. push() runs one start of the service.
 * intent() finds a posted notification by the meter point in its Message extra, and opened() gives
 * a copy of its intent to the running activity as a new intent. The tests check which
 * notifications are posted and which tab, menu item, page or meter point opening them leads to.
 */
package pl.valsavio.mojlicznik.utils.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cz.msebera.android.httpclient.Header;
import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.Urls;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.api.model.Message;
import pl.valsavio.mojlicznik.fragments.usage.UsageFragment;
import pl.valsavio.mojlicznik.utils.BlockSimulator;
import pl.valsavio.mojlicznik.utils.BusProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    MainActivity main;
    ShadowNotificationManager notifications;

    @Before
    public void logInWithAlarmsOn() throws Exception {
        Portal.start();
        main = Portal.logIn();
        // Robolectric's shadow of the notification manager records the posted notifications for
        // the checks below.
        notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // Only successful replies count, so the wait below ends only after all three requests have
        // succeeded.
        AtomicInteger saved = new AtomicInteger();
        TextHttpResponseHandler count = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                saved.incrementAndGet();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        };
        for (String meterPoint : new String[]{"1001", "1003"}) {
            ValsavioRestClient.post(main, Urls.ALARM_TOGGLE, count, new JSONObject().put("meterPoint", meterPoint).put("enable", true));
        }
        ValsavioRestClient.post(main, Urls.ALARM_SET, count, new JSONObject().put("meterPoint", "1003").put("threshold", "1900").put("type", "m"));
        Portal.await(() -> saved.get() == 3);
    }

    private void push() {
        // Each call builds a new service instance, creates it and gives it one start command with
        // start id 1.
        Robolectric.buildService(MyGcmListenerService.class, new Intent()).create().startCommand(0, 1);
    }

    private Intent intent(String meterPoint) {
        for (Notification notification : notifications.getAllNotifications()) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            // The Message extra ties a notification to its meter point. The component check makes
            // sure the notification opens MainActivity.
            if (((Message) intent.getSerializableExtra("message")).meterPoint.equals(meterPoint)) {
                assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
                // A copy each time, as the notification's PendingIntent sends.
                return new Intent(intent);
            }
        }
        throw new AssertionError("no notification for " + meterPoint);
    }

    private void opened(String meterPoint) {
        Portal.controller(main).newIntent(intent(meterPoint));
    }

    @Test
    public void pushPostsANotificationPerAlarmPassedAndTheNextOnlyNewerOnes() throws Exception {
        push();
        Portal.await(() -> notifications.size() > 0);
        List<Notification> posted = notifications.getAllNotifications();
        // Texts begin with the meter point's name and an opening parenthesis, so each of the two
        // points got at least one notification.
        assertTrue(posted.stream().anyMatch(n -> n.extras.getString(Notification.EXTRA_TEXT).startsWith("Dom (")));
        assertTrue(posted.stream().anyMatch(n -> n.extras.getString(Notification.EXTRA_TEXT).startsWith("Warsztat (")));
        int first = notifications.size();

        ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The second push is expected to post only alarms newer than those the first one reported,
        // and here there are none.
        push();
        // With no condition to wait for, the main looper is run for about a second, so any late
        // notification would be posted before the count is checked.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, notifications.size());
        assertTrue(first > 1);
    }

    @Test
    public void openingANotificationShowsItsAlertOrSwitchesToItsMeterPoint() throws Exception {
        push();
        Portal.await(() -> notifications.size() > 0);

        // Opening the 1001 notification and running 1.1 s of looper time must select tab 1 and, on
        // the usage page, the alerts menu item and pager page 3.
        opened("1001");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        UsageFragment usage = Portal.fragment(main.getSupportFragmentManager(), UsageFragment.class);
        assertEquals(R.id.alerts, ((RadioGroup) usage.getView().findViewById(R.id.menu)).getCheckedRadioButtonId());
        assertEquals(3, ((ViewPager) usage.getView().findViewById(R.id.pager)).getCurrentItem());

        // Opening the 1003 notification switches the toolbar title to that meter point's name.
        opened("1003");
        Portal.await(() -> "Warsztat".contentEquals(((TextView) main.findViewById(R.id.tb_title)).getText()));

        // The app started anew from the shown meter point's notification: later rebuilds of the
        // tabs keep the tab that the user chose.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, intent("1003")).setup().get();
        TabLayout tabs = launched.findViewById(R.id.tabs);
        // The wait ends when the freshly launched activity has tab 1 selected and no chart load is
        // running, so the user's choice of tab 0 comes after the start-up work.
        Portal.await(() -> tabs.getSelectedTabPosition() == 1 && !ValsavioRestClient.loadingNewChart);
        tabs.getTabAt(0).select();
        // A BlockSimulator event is posted on the bus and the looper run for 1.1 s, after which
        // tab 0 must still be selected.
        BusProvider.get().post(new BlockSimulator());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, tabs.getSelectedTabPosition());
    }
}
