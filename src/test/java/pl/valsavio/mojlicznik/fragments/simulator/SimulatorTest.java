/*
 * Robolectric tests of the tariff simulator tab on a fixed 360x640 dp screen. A test logs in,
 * selects the simulator tab and reads the tariff list as text: each row's name, a star on the
 * selected one, and each visible zone's text, compared with zone sums taken from the sticky
 * ChartData on the bus. Row taps go through the list's touch dispatch, meter points are switched
 * in the toolbar's picker, and waits on the rows or on a new sticky ChartData instance cover the
 * asynchronous reloads. A second test adds a C-group meter point through the REST client before
 * logging in and checks which meter points have a simulator tab.
 */
package pl.valsavio.mojlicznik.fragments.simulator;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.utils.BusProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SimulatorTest {

    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    /**
     * Fails the test when no SimulatorFragment is attached to the activity.
     */
    static View simulator(MainActivity main) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof SimulatorFragment) {
                return tab.getView();
            }
        }
        throw new AssertionError("no simulator");
    }

    /** Each row: the tariff's name and its zones' texts, "*" after the name of the selected row. */
    static List<String> rows(View page) {
        RecyclerView list = page.findViewById(R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        // The selected row is recognised by a background colour equal to R.color.divider; a
        // background that is not a ColorDrawable throws ClassCastException.
        int selected = page.getContext().getColor(R.color.divider);
        List<String> rows = new ArrayList<>();
        // Counts laid-out children, not the adapter's items, so the list is empty until layout has
        // run.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.tariff_name)).getText()
                    + (((ColorDrawable) row.getBackground()).getColor() == selected ? "*" : "");
            // Only visible zone views count; G11 gives one, for example "G11 | całodobowa -", and
            // G12W gives two.
            for (int id : new int[]{R.id.tariff_one, R.id.tariff_two, R.id.tariff_three}) {
                if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                    text += " | " + ((TextView) row.findViewById(id)).getText();
                }
            }
            rows.add(text);
        }
        return rows;
    }

    /** A finger's tap on the list's row at position. */
    static void tapRow(View page, int position) {
        RecyclerView list = page.findViewById(R.id.list);
        // Takes the child at this index, which equals the adapter position only while the first
        // row is at the top.
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "label value kWh" of each of the shown chart's zones, summed over the period. */
    static String zones(String... labels) {
        // labels[i] names zone i of every chart point; a point with fewer zones than labels throws
        // IndexOutOfBoundsException. For labels "dzienna" and "nocna" the result is " | dzienna X
        // kWh | nocna Y kWh", where X and Y are the sums over all points.
        ChartData chart = BusProvider.get().getStickyEvent(ChartData.class);
        String text = "";
        for (int i = 0; i < labels.length; i++) {
            float sum = 0;
            for (MainChart point : chart.getResponse().getMainChart()) {
                sum += point.getZones().get(i).floatValue();
            }
            text += " | " + labels[i] + " " + pl.valsavio.mojlicznik.utils.Utils.floatToString(sum) + " kWh";
        }
        return text;
    }

    @Test
    public void ownTariffSelectedWithItsZonesThenEachTappedTariffGetsItsSplitAndArrowsMoveThePeriod() {
        MainActivity main = Portal.logIn();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        View page = simulator(main);
        Portal.await(() -> rows(page).size() == 3);
        assertEquals(View.VISIBLE, page.findViewById(R.id.chart).getVisibility());
        // The meter point's own tariff G12 starts selected with the sums of the chart's two zones;
        // the others show "-" until they are tapped.
        assertEquals(List.of("G11 | całodobowa -", "G12*" + zones("dzienna", "nocna"), "G12W | szczytowa - | pozaszczytowa -"),
                rows(page));
        View g12 = ((RecyclerView) page.findViewById(R.id.list)).getChildAt(1);
        // Each zone's icon is tinted with its zone colour in MULTIPLY mode; PorterDuffColorFilter
        // compares by colour and mode.
        assertEquals(new PorterDuffColorFilter(main.getColor(R.color.zone1), PorterDuff.Mode.MULTIPLY),
                ((TextView) g12.findViewById(R.id.tariff_one)).getCompoundDrawables()[0].getColorFilter());
        assertEquals(new PorterDuffColorFilter(main.getColor(R.color.zone2), PorterDuff.Mode.MULTIPLY),
                ((TextView) g12.findViewById(R.id.tariff_two)).getCompoundDrawables()[0].getColorFilter());

        tapRow(page, 2);
        // The "-" is replaced once the tapped tariff's split arrives, and the star moves to that
        // row.
        Portal.await(() -> !rows(page).get(2).endsWith("-"));
        assertTrue(rows(page).get(2), rows(page).get(2).startsWith("G12W* | szczytowa "));

        tapRow(page, 0);
        Portal.await(() -> !rows(page).get(0).endsWith("-"));
        assertTrue(rows(page).get(0), rows(page).get(0).startsWith("G11* | całodobowa "));
        // Only the last tapped row keeps the star.
        assertTrue(rows(page).get(2), rows(page).get(2).startsWith("G12W | szczytowa "));

        ChartData before = BusProvider.get().getStickyEvent(ChartData.class);
        // The left arrow loads the previous month; a new sticky ChartData instance marks the
        // reload, after which the own tariff G12 is selected again.
        Portal.tap(page.findViewById(R.id.left));
        Portal.await(() -> BusProvider.get().getStickyEvent(ChartData.class) != before && rows(page).size() == 3
                && rows(page).get(1).startsWith("G12*"));
        // A month chart has one point per day of that month.
        assertEquals(YearMonth.now().minusMonths(1).lengthOfMonth(),
                BusProvider.get().getStickyEvent(ChartData.class).getResponse().getMainChart().size());
        // G12's sums are recomputed from the new month's chart.
        assertEquals("G12*" + zones("dzienna", "nocna"), rows(page).get(1));
    }

    /** Chooses the meter point at position in the toolbar's meter point list. */
    static void chooseMeterPoint(MainActivity main, int position) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                Portal.tap(toolbar.getChildAt(i));
            }
        }
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Measuring and laying out the dialog's list by hand in a 1000x1000 box creates its view
        // holders; otherwise findViewHolderForAdapterPosition returns null.
        dialog.getRecyclerView().measure(0, 0);
        dialog.getRecyclerView().layout(0, 0, 1000, 1000);
        // performClick clicks the item without touch events.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTariffInTariffsHasNoSimulatorAndACTariffGetsTheCGroup() {
        // Another session adds the C11 meter point "90007890" to the account before this log-in.
        RequestParams params = new RequestParams();
        // The server session from this log-in is needed for the MeterAdd request.
        params.put("email", Portal.EMAIL);
        params.put("password", Portal.PASSWORD);
        // Holds the reply of success and failure alike; null means no reply yet.
        String[] replies = {null};
        TextHttpResponseHandler reply = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                replies[0] = responseString;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                replies[0] = responseString;
            }
        };
        ValsavioRestClient.get(RuntimeEnvironment.getApplication(), "UserLogin", params, reply);
        Portal.await(() -> replies[0] != null);
        params = new RequestParams();
        params.put("agreementPointCode", "590310600000000055");
        params.put("dev", "90007890");
        params.put("peselNip", "5213579246");
        // Cleared so the wait below is for the second reply, not the log-in's.
        replies[0] = null;
        ValsavioRestClient.get(RuntimeEnvironment.getApplication(), "MeterAdd", params, reply);
        Portal.await(() -> replies[0] != null);
        // "Dodano" in the reply means the server added the meter point.
        assertTrue(replies[0], replies[0].contains("Dodano"));

        MainActivity main = Portal.logIn();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Dom has four tabs; selecting Warsztat leaves three, without the simulator.
        assertEquals(4, tabs.getTabCount());
        chooseMeterPoint(main, 1);
        Portal.await(() -> "Warsztat".contentEquals(((TextView) main.findViewById(R.id.tb_title)).getText()));
        assertEquals(3, tabs.getTabCount());

        // The third meter point, the C11 one just added, brings the fourth tab back.
        chooseMeterPoint(main, 2);
        Portal.await(() -> tabs.getTabCount() == 4);
        tabs.getTabAt(2).select();
        View page = simulator(main);
        Portal.await(() -> rows(page).size() == 2);
        // A C-group meter point lists C11, its own tariff selected with the chart's single zone
        // summed, and C12A.
        assertEquals(List.of("C11*" + zones("całodobowa"), "C12A | szczytowa - | pozaszczytowa -"), rows(page));
    }
}
