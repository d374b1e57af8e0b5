/*
 * A Robolectric test of the markers page. It drags the two range markers over the chart and checks
 * that the range's first date, last value, total and the summary page's average follow the chosen
 * points. Bars are read from a drawn frame of the markers chart and ordered by their left edge, so
 * list index i is the i-th point of the period. Each drag is checked with assertRange against the
 * shown reply.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.graphics.RectF;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.TreeMap;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;

import static org.junit.Assert.assertEquals;
import static pl.valsavio.mojlicznik.fragments.usage.UsageSummaryTest.date;
import static pl.valsavio.mojlicznik.fragments.usage.UsageSummaryTest.sum;
import static pl.valsavio.mojlicznik.fragments.usage.UsageSummaryTest.value;
import static pl.valsavio.mojlicznik.fragments.usage.UsageTab.shown;
import static pl.valsavio.mojlicznik.fragments.usage.UsageTab.text;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UsageMarkersTest {

    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    /** Checks the range fields and the summary against the points from..to of the period. */
    private static void assertRange(MainActivity main, View page, int from, int to) {
        List<MainChart> points = shown().getMainChart();
        float total = 0;
        // The end of subList is exclusive, hence to + 1. E.g. from 2 to 4 adds points 2, 3 and 4,
        // and the average divides by 3.
        for (MainChart point : points.subList(from, to + 1)) {
            total += sum(point);
        }
        assertEquals(date(points.get(from)), text(page, R.id.usage_min_date));
        // The max field is compared with the sum of the range's last point.
        assertEquals(sum(points.get(to)), value(page, R.id.usage_max), 0.001);
        assertEquals(date(points.get(from)) + " - " + date(points.get(to)), text(page, R.id.usage_date));
        assertEquals(total, value(page, R.id.usage), 0.001);
        View summary = UsageTab.page(main, UsageSummaryFragment.class);
        assertEquals(total / (to - from + 1), value(summary, R.id.average_value), 0.001);
    }

    @Test
    public void draggingEitherMarkerSetsTheRangeItsValuesDatesTotalAndTheSummary() {
        MainActivity main = UsageTab.open();
        Portal.tap(main.findViewById(R.id.markers));
        View page = UsageTab.page(main, UsageMarkersFragment.class);
        View markers = page.findViewById(R.id.markers_view);
        // Keying by left edge orders the bars from left to right and keeps one rectangle per day.
        TreeMap<Float, RectF> bars = new TreeMap<>();
        for (RectF bar : new UsageTab.Drawn(page.findViewById(R.id.chart_markers)).rects) {
            bars.put(bar.left, bar);
        }
        // The markers view is drawn once so its markers are laid out before the drags.
        new UsageTab.Drawn(markers);
        int last = shown().getMainChart().size() - 1;
        assertRange(main, page, 0, last);

        List<RectF> days = List.copyOf(bars.values());
        // Grabbing 5 pixels right of the last bar and dropping 5 pixels right of the fifth bar
        // moves the end marker, so the range becomes points 0 to 4.
        UsageTab.drag(markers, days.get(last).right + 5, 100, days.get(4).right + 5, 100);
        assertRange(main, page, 0, 4);

        // The start marker, grabbed left of the first bar and dropped left of the third, leaves
        // points 2 to 4.
        UsageTab.drag(markers, days.get(0).left - 5, 100, days.get(2).left - 5, 100);
        assertRange(main, page, 2, 4);
    }
}
