/*
 * A Robolectric test of the usage summary page, plus static helpers that UsageMarkersTest also
 * uses to parse a kWh field, format a point's time and add up its zones. The test recomputes
 * several values from the shown chart reply and compares them with the page's texts. Those values
 * are the tariff average, the mean usage per point, the split between the zones, and the smallest
 * and largest points with their dates.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.view.View;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;

import static org.junit.Assert.assertEquals;
import static pl.valsavio.mojlicznik.fragments.usage.UsageTab.shown;
import static pl.valsavio.mojlicznik.fragments.usage.UsageTab.text;

@RunWith(RobolectricTestRunner.class)
public class UsageSummaryTest {

    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    static float value(View page, int id) {
        // Drops the unit and turns the decimal comma into a dot, e.g. "3,25 kWh" gives 3.25. A
        // text without a number throws NumberFormatException.
        return Float.parseFloat(text(page, id).replace(" kWh", "").replace(',', '.'));
    }

    static String date(MainChart point) {
        // getTm holds epoch milliseconds as text. The pattern keeps the run of spaces that the
        // date fields show between date and time.
        return new DateTime(Long.valueOf(point.getTm())).toString("dd-MM-yyyy      HH:mm");
    }

    static float sum(MainChart point) {
        float sum = 0;
        for (Double zone : point.getZones()) {
            sum += zone;
        }
        return sum;
    }

    @Test
    public void averagesZoneSharesAndTheExtremesOfThePeriod() {
        MainActivity main = UsageTab.open();
        Portal.tap(main.findViewById(R.id.summary));
        View page = UsageTab.page(main, UsageSummaryFragment.class);
        List<MainChart> points = shown().getMainChart();

        float tariff = 0, total = 0, night = 0;
        MainChart min = points.get(0), max = points.get(0);
        for (MainChart point : points) {
            tariff += Math.abs(point.getTarAvg());
            total += sum(point);
            // Zone index 1 is the night zone, so the day share below is 100 minus the night share.
            night += point.getZones().get(1);
            // Strict comparisons keep the earliest point when several have the same sum.
            min = sum(point) < sum(min) ? point : min;
            max = sum(point) > sum(max) ? point : max;
        }
        assertEquals("Średnia dla taryfy G12", text(page, R.id.my_tariff));
        assertEquals(tariff / points.size(), value(page, R.id.my_tariff_average_value), 0.001);
        assertEquals(total / points.size(), value(page, R.id.average_value), 0.001);
        assertEquals(List.of("dzienna", "nocna"), UsageTab.items(page.findViewById(R.id.zones), R.id.zone_name));
        // Each share is rounded on its own, e.g. a night share of 37.6% shows as 38% and the day
        // share of 62.4% as 62%.
        assertEquals(List.of(Math.round(100 - night * 100 / total) + "%", Math.round(night * 100 / total) + "%"),
                UsageTab.items(page.findViewById(R.id.zones), R.id.zone_percent_usage));
        assertEquals(night, Float.parseFloat(UsageTab.items(page.findViewById(R.id.zones), R.id.zone_kwh_usage).get(1)
                .replace(" kWh", "").replace(',', '.')), 0.001);
        assertEquals(sum(min), value(page, R.id.usage_min), 0.001);
        assertEquals(date(min), text(page, R.id.usage_min_date));
        assertEquals(sum(max), value(page, R.id.usage_max), 0.001);
        assertEquals(date(max), text(page, R.id.usage_max_date));
    }
}
