/*
 * Robolectric tests of the usage chart page. They open the usage tab and check the title, total,
 * zone legend and drawn bars against the chart reply held as a sticky event. They then drive the
 * page with taps on its period arrows and with touches and drags on the chart. Each test starts
 * the portal first. After each period change, Portal.await waits until the new reply is shown
 * before anything is checked. The screen qualifiers fix the view size, so the bar positions read
 * from a drawn frame can be used as touch points.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.api.model.chartdata.Response;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.valsavio.mojlicznik.fragments.usage.UsageTab.shown;
import static pl.valsavio.mojlicznik.fragments.usage.UsageTab.text;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UsageChartTest {

    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    /**
     * LLLL is the standalone month name, which in Polish differs from the form MMMM gives inside a
     * date, so the title uses the form the app shows.
     */
    private static String title(YearMonth month) {
        return "Energia pobrana: " + month.format(DateTimeFormatter.ofPattern("LLLL yyyy", new Locale("pl")));
    }

    @Test
    public void monthBarsByZoneWithTotalLegendPopupAndMovingPeriods() {
        MainActivity main = UsageTab.open();
        View page = UsageTab.page(main, UsageChartFragment.class);
        View chart = page.findViewById(R.id.chart);
        Response response = shown();
        // The page first shows the current month.
        assertEquals(title(YearMonth.now()), text(page, R.id.usage_title));

        // Adds every zone value of every day, while zoneValues counts only the non-zero ones,
        // since each of those is expected to be drawn as one rectangle.
        float total = 0;
        int zoneValues = 0;
        for (MainChart day : response.getMainChart()) {
            for (Double zone : day.getZones()) {
                total += zone;
                zoneValues += zone != 0 ? 1 : 0;
            }
        }
        // The unit is stripped and the Polish decimal comma turned into a dot, e.g. "12,5 kWh"
        // gives 12.5. The float sum may differ from the shown text by up to 0.01.
        assertEquals(total, Float.parseFloat(text(page, R.id.usage).replace(" kWh", "").replace(',', '.')), 0.01);
        // The legend lists the two zones and then the estimate entry.
        assertEquals(List.of("dzienna", "nocna", "Wartość szacowana"), UsageTab.items(page.findViewById(R.id.zones), R.id.zone_name));
        RecyclerView zones = page.findViewById(R.id.zones);
        // Only the first two entries carry a zone colour: their left compound drawable is tinted
        // by multiplying with zone1 or zone2.
        for (int zone = 0; zone < 2; zone++) {
            TextView legend = zones.getChildAt(zone).findViewById(R.id.zone_name);
            assertEquals(new PorterDuffColorFilter(main.getColor(zone == 0 ? R.color.zone1 : R.color.zone2), PorterDuff.Mode.MULTIPLY),
                    legend.getCompoundDrawables()[0].getColorFilter());
        }

        // Bars of the same day share a left edge, so the number of distinct left edges gives the
        // number of days with data.
        UsageTab.Drawn frame = new UsageTab.Drawn(chart);
        assertEquals(zoneValues, frame.rects.size());
        Set<Float> days = new HashSet<>();
        for (RectF bar : frame.rects) {
            days.add(bar.left);
        }
        assertEquals(response.getMainChart().size(), days.size());

        RectF bar = frame.rects.get(0);
        // A drag that neither moves nor leaves the first bar, 5 pixels above its bottom, selects
        // it. The frame drawn afterwards lets the chart act on the touch before the popup is read.
        UsageTab.drag(chart, bar.centerX(), bar.bottom - 5, bar.centerX(), bar.bottom - 5);
        new UsageTab.Drawn(chart);
        // Robolectric keeps the latest popup the application showed. Its labels list the two zones
        // only, without the estimate entry.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(List.of("dzienna", "nocna"), UsageTab.items(popup.getContentView(), R.id.label));

        // The wait needs both a new reply and the previous month's title, and that reply then
        // holds one point per day of the month.
        Portal.tap(page.findViewById(R.id.left));
        Portal.await(() -> shown() != response && title(YearMonth.now().minusMonths(1)).equals(text(page, R.id.usage_title)));
        assertEquals(YearMonth.now().minusMonths(1).lengthOfMonth(), shown().getMainChart().size());

        Response previous = shown();
        // A tap on the last bar, whose popup opens before the finger is lifted, is no swipe (the
        // bars from the second frame: the first after new data spaces them as the period before).
        popup.dismiss();
        new UsageTab.Drawn(chart);
        // The bar with the largest left edge is the last day of the period.
        RectF last = new UsageTab.Drawn(chart).rects.stream().max(Comparator.comparing(rect -> rect.left)).get();
        long t = SystemClock.uptimeMillis();
        // Down and up are sent separately, with a frame drawn between them, so the popup can open
        // while the finger is down. The title still naming the previous month shows that the tap
        // did not change the period.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, last.centerX(), last.bottom - 5, 0));
        new UsageTab.Drawn(chart);
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, last.centerX(), last.bottom - 5, 0));
        assertTrue(popup.isShowing());
        assertEquals(title(YearMonth.now().minusMonths(1)), text(page, R.id.usage_title));

        // A leftward drag across most of the chart's width moves one period forward, here back to
        // the current month.
        UsageTab.drag(chart, 1000, 300, 100, 300);
        Portal.await(() -> shown() != previous && title(YearMonth.now()).equals(text(page, R.id.usage_title)));
    }

    @Test
    public void aPeriodWithoutDataOrAServerErrorShowsItsTextInPlaceOfTheChart() {
        MainActivity main = UsageTab.open();
        View page = UsageTab.page(main, UsageChartFragment.class);

        // The month after the current one has no points, so the no-values text replaces the chart,
        // which is made invisible rather than gone.
        Portal.tap(page.findViewById(R.id.right));
        Portal.await(() -> title(YearMonth.now().plusMonths(1)).equals(text(page, R.id.usage_title))
                && page.findViewById(R.id.no_values).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.no_chart_values), text(page, R.id.no_values));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.chart).getVisibility());

        // Another session removes the meter point: the next chart request is refused.
        RequestParams params = new RequestParams();
        // The meter point is removed from the account by a direct request on the app's client,
        // without the page knowing.
        params.put("meterPoint", "1001");
        // A one-element array lets the handler set a flag that the lambda passed to await can
        // read.
        boolean[] deleted = {false};
        ValsavioRestClient.get(main, "MeterDelete", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                deleted[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
        Portal.await(() -> deleted[0]);
        Portal.tap(page.findViewById(R.id.left));
        // The next chart request for the removed point is answered with an error. Its text is
        // shown in place of the chart, and the total becomes dashes.
        Portal.await(() -> "Nieznany punkt poboru: 1001".equals(text(page, R.id.no_values)));
        assertEquals("---", text(page, R.id.usage));
    }
}
