/*
 * Drives the logged-in main screen against the portal replacement. Each test logs in through the
 * launcher with the Portal helpers, then reads the toolbar title, the tab count, fragment views
 * and dialogs filled from the server's data. The helpers lay a list out at a phone's width before
 * reading its rows, and open the meter point picker through the toolbar's image button.
 * Portal.start resets the server data and the app's static state before each test, so a test may
 * delete meter points or end the session without touching the next one.
 */
package pl.valsavio.mojlicznik.activity;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cz.msebera.android.httpclient.Header;
import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.fragments.account.tablet.AccountFragmentTablet;
import pl.valsavio.mojlicznik.fragments.counter.CounterNoPpeFragment;
import pl.valsavio.mojlicznik.fragments.counter.InfoFragment;
import pl.valsavio.mojlicznik.fragments.counter.ReadingsFragment;
import pl.valsavio.mojlicznik.fragments.counter.tablet.CounterFragmentTablet;
import pl.valsavio.mojlicznik.fragments.usage.UsageSummaryFragment;
import portalstub.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so a test can reset the server to its data file partway through, which the session test
     * uses to end the app's session.
     */
    PortalServer server;

    @Before
    public void startPortal() throws Exception {
        server = Portal.start();
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.tb_title)).getText().toString();
    }

    private static int tabs(Activity main) {
        return ((TabLayout) main.findViewById(R.id.tabs)).getTabCount();
    }

    /** The rows of a list as the screen lays them out. */
    private static View row(RecyclerView list, int row) {
        // A RecyclerView creates its row views only in layout, so without this measure and layout
        // getChildAt would return null. The width is exactly 1080 and the height at most 1920, so
        // only the rows that fit in 1920 pixels exist, and a higher index returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.getChildAt(row);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View view(MainActivity main, Class<? extends Fragment> type) {
        return Portal.fragment(main.getSupportFragmentManager(), type).getView();
    }

    private static MaterialDialog openPicker(MainActivity main) {
        // Cleared first so that getLatestDialog returns the picker and not the message of the day
        // or a dialog from before.
        ShadowDialog.reset();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clicks every ImageButton among the toolbar's children; the picker is then expected to be
        // the latest dialog.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(MainActivity main, int position) {
        // Tapping a row picks that meter point, which starts a new chart request; the wait lasts
        // until loadingNewChart is false again.
        row(openPicker(main).getRecyclerView(), position).performClick();
        Portal.await(() -> !ValsavioRestClient.loadingNewChart);
    }

    @Test
    public void mainScreenShowsTheMeterPointTabsAndTheMessageOfTheDayUntilNoMore() {
        MainActivity main = Portal.logIn();
        assertEquals("Dom", title(main));
        assertEquals(4, tabs(main));
        // The message of the day comes with a server reply, so it shows some time after the main
        // screen is ready.
        Portal.await(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog motd = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(motd.getContentView().getText().toString().startsWith("Od 1 stycznia"));
        // The negative button is the "no more" choice, which the second log-in below checks.
        motd.getActionButton(DialogAction.NEGATIVE).performClick();

        // Recreated, e.g. on a restored process: the new pager gets its pages and the data again.
        MainActivity recreated = (MainActivity) Portal.controller(main).recreate().get();
        Portal.await(() -> tabs(recreated) == 4 && "Dom".equals(title(recreated)));

        // From here on the latest dialog can only come from the second log-in.
        ShadowDialog.reset();
        Portal.logIn();
        // One more second of the main looper, so a dialog shown after a delay would still be
        // caught by the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pickerListsTheShownMeterPointsAndSwitchesTheWholeScreen() {
        MainActivity main = Portal.logIn();
        List<String> names = new ArrayList<>();
        for (CharSequence item : openPicker(main).getItems()) {
            names.add(item.toString());
        }
        // The order of the names is the order of the picker's rows, so position 1 below is
        // "Warsztat".
        assertEquals(Arrays.asList("Dom", "Warsztat"), names);

        pick(main, 1);
        Portal.await(() -> "Warsztat".equals(title(main)));
        // The second meter point gets three tabs where the first had four, so the pager is
        // rebuilt, not just relabelled.
        assertEquals(3, tabs(main));
        Portal.await(() -> "C21".equals(text(view(main, InfoFragment.class), R.id.tariff)));
    }

    @Test
    public void counterTabShowsTheContractAndTheReadings() {
        MainActivity main = Portal.logIn();
        View info = view(main, InfoFragment.class);
        assertEquals("G12", text(info, R.id.tariff));
        assertEquals("ul. Lipowa 5/3, 80-001 Gdańsk", text(info, R.id.ppe_address));
        View agreement = row(info.findViewById(R.id.list), 0);
        assertEquals("590310600000000011", text(agreement, R.id.ppe_number));
        assertEquals("Sprzedawca Energii Północ S.A.", text(agreement, R.id.agreement_name));
        assertEquals("Umowa kompleksowa", text(agreement, R.id.type));

        RecyclerView readings = view(main, ReadingsFragment.class).findViewById(R.id.list);
        // Rows 0 and 1 are readings and row 2 is the list's footer, hence the different view ids.
        assertEquals("dzienna", text(row(readings, 0), R.id.zone));
        assertTrue(text(row(readings, 0), R.id.value).startsWith("012345,678"));
        assertTrue(text(row(readings, 1), R.id.date).startsWith("01-12-2026"));
        assertEquals("Odczyty z licznika zdalnego, aktualizowane raz na dobę.", text(row(readings, 2), R.id.footer_text));

        pick(main, 1);
        // The second meter point has no readings, so the list's empty view is shown instead.
        Portal.await(() -> view(main, ReadingsFragment.class).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void accountWithNoMeterPointsGetsTheNoPpePageOnly() {
        MainActivity main = Portal.logIn();
        AtomicInteger deleted = new AtomicInteger();
        // Both meter points are deleted straight through the app's REST client, not through the
        // screen. Only onSuccess counts, so the await at 487 passes only when both deletions
        // succeed.
        for (String meterPoint : new String[]{"1001", "1003"}) {
            RequestParams params = new RequestParams();
            params.put("meterPoint", meterPoint);
            ValsavioRestClient.get(main, "MeterDelete", params, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    deleted.incrementAndGet();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }
            });
        }
        Portal.await(() -> deleted.get() == 2);

        // A fresh log-in reads the now empty account from the server.
        MainActivity next = Portal.next(Portal.submit(Portal.EMAIL, Portal.PASSWORD, false), MainActivity.class);
        Portal.await(() -> Portal.fragment(next.getSupportFragmentManager(), CounterNoPpeFragment.class) != null);
        assertEquals(2, tabs(next));
    }

    @Test
    public void anEndedSessionRestartsThroughTheLauncherWhichLogsInOnlyWhenRemembered() throws Exception {
        // Once without and once with "remember me", so each run checks one branch of the launcher.
        for (boolean remember : new boolean[]{false, true}) {
            MainActivity main = Portal.next(Portal.submit(Portal.EMAIL, Portal.PASSWORD, remember), MainActivity.class);
            Portal.await(() -> !title(main).isEmpty());
            Portal.controller(main).pause().stop();
            // Resetting the server while the activity is stopped ends its session, so the app
            // finds that out when it resumes.
            server.reset();
            Portal.controller(main).restart().resume();

            // Fails unless the resumed main screen starts the launcher.
            LoginActivity launcher = Portal.next(main, LoginActivity.class);
            if (remember) {
                Portal.next(launcher, MainActivity.class);
            } else {
                // Gives the launcher a second to start anything before asserting that it started
                // nothing.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertNull(shadowOf(launcher).getNextStartedActivity());
            }
        }
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() {
        MainActivity main = Portal.logIn();
        main.onBackPressed();
        Portal.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.press_twice_to_exit_message), ShadowToast.getTextOfLatestToast());
        // 2100 ms is past the two-second window, so the next press counts as a first one again and
        // does not finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // 1500 ms after the previous press is within the window, so this press finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeOpensTheTabletScreen() {
        MainActivityTablet main = Portal.next(Portal.submit(Portal.EMAIL, Portal.PASSWORD, false), MainActivityTablet.class);
        Portal.await(() -> ((TextView) main.findViewById(R.id.tb_title)).getText().length() > 0);

        for (Class<? extends Fragment> type : Arrays.asList(CounterFragmentTablet.class, AccountFragmentTablet.class, UsageSummaryFragment.class)) {
            assertNotNull(type.getSimpleName(), Portal.fragment(main.getSupportFragmentManager(), type));
        }
        View counter = Portal.fragment(main.getSupportFragmentManager(), CounterFragmentTablet.class).getView();
        assertNotNull(counter.findViewById(R.id.info_fragment));
        assertNotNull(counter.findViewById(R.id.readings_fragment));
        View summary = main.findViewById(R.id.summary_fragment);
        // The summary container holds at least one view, so its fragment was inflated into it.
        assertTrue(((ViewGroup) summary).getChildCount() > 0);

        MainActivityTablet recreated = (MainActivityTablet) Portal.controller(main).recreate().get();
        Portal.await(() -> tabs(recreated) == 4 && !title(recreated).isEmpty());
    }
}
