/*
 * Fills a usage summary screen from chart data delivered by event-bus callbacks: tariff and zone
 * averages, a usage bar, a two-column grid of zone cards, and the highest and lowest points with
 * their times. A ChartData event computes everything over the whole series. A MarkersUpdated event
 * re-reads the sticky ChartData from BusProvider and recomputes over the points between two
 * snapped chart markers. A BadChartResponse event hides the progress indicator and shows the empty
 * panel. Each handler gives the UsageBar the zones and points before the zone adapter reads the
 * bar's results and sum.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.adapter.ZonesCardAdapter;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.api.model.chartdata.Response;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.BadChartResponse;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.EnergyType;
import pl.valsavio.mojlicznik.utils.Events;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.ValsavioChart;
import pl.valsavio.mojlicznik.utils.views.UsageBar;

public class UsageSummaryFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_usage_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title date is filled as soon as the view exists, so it shows before any chart data
        // arrives.
        setCurrentDate();
    }

    /**
     * Does nothing if either the view or the activity is missing.
     */
    private void setCurrentDate() {
        final View view = getView();
        if (view == null)
            return;
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final TextView dateView = Utils.id(view, R.id.usage_title);
        String currentDate = Utils.getTitleDateString(activity);
        dateView.setText(currentDate);
    }

    @Override
    public void onEventMainThread(final ChartData chartData) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                // The event can arrive after the view is gone, and every lookup below goes through
                // getView, so the handler stops here.
                if (getView() == null)
                    return;

                // Max and min titles follow the globally selected energy type; for any other type
                // they keep their current text.
                if (MainActivity.selectedEnergyType == EnergyType.POBRANA_A_PLUS)
                {
                    ((TextView)Utils.id(getView(), R.id.max_usage_title)).setText(R.string.usage_max);
                    ((TextView)Utils.id(getView(), R.id.min_usage_title)).setText(R.string.usage_min);
                } else if (MainActivity.selectedEnergyType == EnergyType.ODDANA_A_MINUS)
                {
                    ((TextView)Utils.id(getView(), R.id.max_usage_title)).setText(R.string.usage_max_minus);
                    ((TextView)Utils.id(getView(), R.id.min_usage_title)).setText(R.string.usage_min_minus);
                }

                // Missing or empty data switches to the empty panel and stops, so the averages
                // below never divide by a zero point count.
                if (chartData == null
                        || chartData.getResponse() == null
                        || chartData.getResponse().getMainChart() == null
                        || chartData.getResponse().getMainChart().isEmpty()) {
                    summaryIsEmpty();
                    return;
                }
                summaryNotEmpty();

                final Response response = chartData.getResponse();

                TextView myTariff = Utils.id(getView(), R.id.my_tariff);
                myTariff.setText(getString(R.string.rednia_dla_taryfy_g12, response.getTariffName()));

                // A copy of the response's point list, so later work on the list does not touch
                // the response's own list; the MainChart objects themselves are shared.
                List<MainChart> mainCharts = new LinkedList<>(response.getMainChart());

                EnergyType type = EnergyType.findObjectFromObisText(response.getMeterObject());

                //POZBYWAMY SIE NULLI W OBIEKTACH STREFOWYCH
                Utils.fixNullZones(mainCharts);

                // Both sums use absolute values, so signs do not cancel: tarAvg values of -2 and 4
                // add up to 6.
                float tarAvgSum = 0;
                float zonesSum = 0;
                for (MainChart mainChart : mainCharts) {
                    tarAvgSum += Math.abs(mainChart.getTarAvg());
                    for (Double zone : mainChart.getZones()) {
                        zonesSum += Math.abs(zone);
                    }
                }

                // Both are averages per point: two points with zones {1, 2} and {3} give zonesSum
                // 6 and zoneAvg 6 / 2 = 3.
                float tarAvg = tarAvgSum / mainCharts.size();
                float zoneAvg = zonesSum / mainCharts.size();

                TextView tarAvgTextView = Utils.id(getView(), R.id.my_tariff_average_value);
                // strip removes commas from both ends of the formatted number, so "5," is shown as
                // "5".
                tarAvgTextView.setText(StringUtils.strip(Utils.floatToString(tarAvg), ",") + " " + type.energyUnit);

                TextView zoneAvgTextView = Utils.id(getView(), R.id.average_value);
                zoneAvgTextView.setText(StringUtils.strip(Utils.floatToString(zoneAvg), ",") + " " + type.energyUnit);

                final TextView dateView = Utils.id(getView(), R.id.usage_title);

                // This check comes after the summary text and averages have been written; if the
                // activity is gone, only the rest of the update is skipped.
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                String currentDate = Utils.getTitleDateString(activity);
                dateView.setText(currentDate);

                UsageBar usageBar = Utils.id(getView(), R.id.usage_bar);
                Log.e("UsageSummaryFragment", "zones " + response.getZones());
                // The bar gets the zone list and the cleaned points here; the adapter below takes
                // its results and sum from the bar, so this call must come first.
                usageBar.setResponse(response.getZones(), mainCharts);

                RecyclerView zones = Utils.id(getView(), R.id.zones);
                // Zone cards sit in a two-column grid, and auto-measure lets the grid take the
                // height of its content.
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
                layoutManager.setAutoMeasureEnabled(true);

                zones.setLayoutManager(layoutManager);
                RecyclerView.ItemAnimator animator = zones.getItemAnimator();

                // Change animations are turned off for a full reload; the marker handler turns
                // them back on.
                if (animator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
                }

                zones.setHasFixedSize(true);
                // The adapter gets its own copy of the zone list, plus the response precision and
                // the unit of the meter's energy type.
                ZonesCardAdapter adapter = new ZonesCardAdapter(new ArrayList<>(response.getZones()), getActivity(), chartData.getResponse().getPrecision(), type.energyUnit);
                adapter.setResults(usageBar.getResults());
                adapter.setSum(usageBar.getSum());
                zones.setAdapter(adapter);


                TextView uMin = Utils.id(getView(), R.id.usage_min);
                TextView uMax = Utils.id(getView(), R.id.usage_max);
                TextView dMin = Utils.id(getView(), R.id.usage_min_date);
                TextView dMax = Utils.id(getView(), R.id.usage_max_date);

                // Min and max compare the signed sum of each point's zones, not the absolute
                // values used for the averages. Collections.min and max keep the earlier element
                // on a tie, so with sums 3, 4, 3 the first point wins as min.
                MainChart minMark = Collections.min(mainCharts, new Comparator<MainChart>() {
                    @Override
                    public int compare(MainChart o1, MainChart o2) {
                        float sum1 = 0;
                        for (Double d : o1.getZones())
                            sum1 += d;
                        float sum2 = 0;
                        for (Double d : o2.getZones())
                            sum2 += d;
                        return ObjectUtils.compare(sum1, sum2);
                    }
                });

                MainChart maxMark = Collections.max(mainCharts, new Comparator<MainChart>() {
                    @Override
                    public int compare(MainChart o1, MainChart o2) {
                        float sum1 = 0;
                        for (Double d : o1.getZones())
                            sum1 += d;
                        float sum2 = 0;
                        for (Double d : o2.getZones())
                            sum2 += d;
                        return ObjectUtils.compare(sum1, sum2);
                    }
                });

                // The point's tm goes through Long.valueOf, is read by DateTime as epoch
                // milliseconds, and is formatted with Utils.hourFormat.
                dMin.setText(new DateTime(Long.valueOf(minMark.getTm())).toString(Utils.hourFormat));
                dMax.setText(new DateTime(Long.valueOf(maxMark.getTm())).toString(Utils.hourFormat));

                // The comparators do not return the sums, so the totals for the two chosen points
                // are added up again for display.
                float maxSum = 0;
                for (Double d : maxMark.getZones())
                    maxSum += d;

                float minSum = 0;
                for (Double d : minMark.getZones())
                    minSum += d;

                Log.e("UsageSummaryFragment", "minSum " + minSum + " maxSum " + maxSum);

                uMin.setText(Utils.floatToString(minSum) + " " + type.energyUnit);
                uMax.setText(Utils.floatToString(maxSum) + " " + type.energyUnit);
            }
        });
    }

    /**
     * Takes the data from the sticky ChartData instead of an argument, and limits every figure to
     * the range between the two markers.
     */
    public void onEventMainThread(final Events.MarkersUpdated event) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                ChartData chartData = BusProvider.get().getStickyEvent(ChartData.class);
                if (chartData == null
                        || chartData.getResponse() == null
                        || chartData.getResponse().getMainChart() == null
                        || chartData.getResponse().getMainChart().isEmpty()) {
                    summaryIsEmpty();
                    return;
                }
                // summaryNotEmpty checks the view itself, so it can run before the view check
                // below.
                summaryNotEmpty();
                if (getView() == null)
                    return;

                TextView uMin = Utils.id(getView(), R.id.usage_min);
                TextView uMax = Utils.id(getView(), R.id.usage_max);
                TextView dMin = Utils.id(getView(), R.id.usage_min_date);
                TextView dMax = Utils.id(getView(), R.id.usage_max_date);

                // Each snap wraps the MainChart it points at; indexOf finds these objects by
                // equals in the response's list.
                ValsavioChart.Wrapper curLeft = event.getCurrentLeftSnap();
                ValsavioChart.Wrapper curRight = event.getCurrentRightSnap();
                MainChart left = curLeft.mainChart;
                MainChart right = curRight.mainChart;

                Response response = chartData.getResponse();
                List<MainChart> mainCharts = response.getMainChart();
                EnergyType type = EnergyType.findObjectFromObisText(response.getMeterObject());

                if (mainCharts == null || mainCharts.isEmpty() || type == null)
                    return;

                int currLeftIndex = mainCharts.indexOf(left);
                int currRightIndex = mainCharts.indexOf(right);

                // subList's end is exclusive, so one is added to include the right marker's point:
                // left 2 and right 5 give subList(2, 6), covering points 2 to 5.
                int toIndex = currRightIndex + 1;

                toIndex = (toIndex <= mainCharts.size()) ? toIndex : currRightIndex;

                // This sublist is a view backed by the response's list, not a copy, so any change
                // made through it also reaches the sticky data.
                mainCharts = mainCharts.subList(currLeftIndex, toIndex);

                //POZBYWAMY SIE NULLI W OBIEKTACH STREFOWYCH
                Utils.fixNullZones(mainCharts);

                final UsageBar usageBar = Utils.id(getView(), R.id.usage_bar);
                usageBar.setResponse(response.getZones(), mainCharts);

                RecyclerView zones = Utils.id(getView(), R.id.zones);
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
                layoutManager.setAutoMeasureEnabled(true);

                zones.setLayoutManager(layoutManager);
                RecyclerView.ItemAnimator animator = zones.getItemAnimator();

                // Change animations are on here, so cards animate when the marker range moves.
                if (animator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) animator).setSupportsChangeAnimations(true);
                }

                zones.setHasFixedSize(true);
                ZonesCardAdapter adapter = new ZonesCardAdapter(new ArrayList<>(response.getZones()), getActivity(), response.getPrecision(), type.energyUnit);
                adapter.setResults(usageBar.getResults());
                adapter.setSum(usageBar.getSum());
                zones.setAdapter(adapter);

                float tarAvgSum = 0;
                float zonesSum = 0;
                for (MainChart mainChart : mainCharts) {
                    tarAvgSum += Math.abs(mainChart.getTarAvg());

                    for (Double zone : mainChart.getZones()) {
                        zonesSum += Math.abs(zone);
                    }
                }

                float tarAvg = tarAvgSum / mainCharts.size();
                float zoneAvg = zonesSum / mainCharts.size();

                TextView tarAvgTextView = Utils.id(getView(), R.id.my_tariff_average_value);
                // Unlike the full-data handler, these averages are shown without stripping commas.
                tarAvgTextView.setText(Utils.floatToString(tarAvg) + " " + type.energyUnit);

                TextView zoneAvgTextView = Utils.id(getView(), R.id.average_value);
                zoneAvgTextView.setText(Utils.floatToString(zoneAvg) + " " + type.energyUnit);


                MainChart maxMark = Collections.max(mainCharts, new Comparator<MainChart>() {
                    @Override
                    public int compare(MainChart o1, MainChart o2) {
                        float sum1 = 0;
                        for (Double d : o1.getZones())
                            sum1 += d;
                        float sum2 = 0;
                        for (Double d : o2.getZones())
                            sum2 += d;
                        return ObjectUtils.compare(sum1, sum2);
                    }
                });

                // Stays null if no point in the range has a positive zone sum.
                MainChart minMark =null;


                float maxSum = 0;
                for (Double d : maxMark.getZones())
                    maxSum += d;

                // Float.MAX_VALUE marks "no minimum found yet". Only positive sums count, so
                // points with zero or negative totals are skipped: sums {0, 5, 3} give a minimum
                // of 3 at the third point.
                float minSum = Float.MAX_VALUE;

                // smallest positive sum in the selected range
                for (MainChart mark : mainCharts) {
                    float sum = 0;

                    for (Double d : mark.getZones())
                        sum += d;

                    if (sum>0 && sum < minSum) {
                        minSum = sum;
                        minMark = mark;
                    }

                }


                // With no positive point, the min date keeps its previous text.
                if (minMark != null)
                    dMin.setText(new DateTime(Long.valueOf(minMark.getTm())).toString(Utils.hourFormat));
                dMax.setText(new DateTime(Long.valueOf(maxMark.getTm())).toString(Utils.hourFormat));


                Log.e("UsageSummaryFragment", "minSum " + minSum + " maxSum " + maxSum);

                // When the sentinel was never replaced, 0 is shown instead of Float.MAX_VALUE.
                uMin.setText(Utils.floatToString(minSum != Float.MAX_VALUE ? minSum : 0) + " " + type.energyUnit);
                uMax.setText(Utils.floatToString(maxSum) + " " + type.energyUnit);
            }
        }, false);
    }

    /**
     * Shows the empty panel and hides the summary content; does nothing without a view.
     */
    void summaryIsEmpty() {
        if (getView() == null)
            return;
        Utils.id(getView(), R.id.empty_summary).setVisibility(View.VISIBLE);
        Utils.id(getView(), R.id.summary_content).setVisibility(View.GONE);
    }

    /**
     * Opposite of summaryIsEmpty: hides the empty panel and shows the content.
     */
    void summaryNotEmpty() {
        if (getView() == null)
            return;
        Utils.id(getView(), R.id.empty_summary).setVisibility(View.GONE);
        Utils.id(getView(), R.id.summary_content).setVisibility(View.VISIBLE);
    }

    /**
     * A failed chart response stops the progress indicator and leaves the summary in its empty
     * state.
     */
    public void onEventMainThread(BadChartResponse event) {
        hideChartProgress();
        summaryIsEmpty();
    }
}
