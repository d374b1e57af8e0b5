/*
 * Shows the usage chart and totals for the currently selected period and lets the user step that
 * period back or forward. The arrow buttons and chart swipes move the date held by Utils, refresh
 * the title, show progress and post a ReloadChart event on the bus. The result comes back later as
 * a ChartData event, which fills the usage total, the zone grid, the chart and the no-values
 * label, or as a BadChartResponse, which shows its message instead. Rendering reads the static
 * MainActivity.selectedEnergyType and the date state kept in Utils.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.adapter.ZonesAdapter;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.api.model.chartdata.Response;
import pl.valsavio.mojlicznik.api.model.chartdata.Zone;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.BadChartResponse;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.EnergyType;
import pl.valsavio.mojlicznik.utils.Events;
import pl.valsavio.mojlicznik.utils.HideAllPopups;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.UpdateChartUsage;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.ValsavioChart;
import pl.valsavio.mojlicznik.utils.views.ValsavioChartSwipeListener;

public class UsageChartFragment extends BaseFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usage_chart, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fill the title from the current date as soon as the view exists, before any chart data
        // arrives.
        setCurrentDate();

        Utils.id(view, R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                leftArrowClicked();
            }
        });

        Utils.id(view, R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                rightArrowClicked();
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void rightArrowClicked() {
        // The date moves first so that the title and the reload both use the new period; clearing
        // the no-values text keeps an old message from showing while loading.
        Utils.moveDateForward();
        setCurrentDate();
        showChartProgress();

        // getView() is null once the view is destroyed, so the label is only cleared while it
        // exists.
        if (getView() != null) {
            ((TextView) Utils.id(getView(), R.id.no_values)).setText("");
        }

        // The chart is not redrawn here; the reload answer comes back through
        // onEventMainThread(ChartData) or onEventMainThread(BadChartResponse).
        BusProvider.get().post(new Events.ReloadChart());
    }

    @SuppressWarnings("ConstantConditions")
    private void leftArrowClicked() {
        Utils.moveDateBack();
        setCurrentDate();
        showChartProgress();

        if (getView() != null) {
            ((TextView) Utils.id(getView(), R.id.no_values)).setText("");
        }

        BusProvider.get().post(new Events.ReloadChart());
    }

    @SuppressWarnings("ConstantConditions")
    void setCurrentDate() {
        if (getView() == null) {
            return;
        }

        TextView dateTitle = Utils.id(getView(), R.id.usage_title);
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        dateTitle.setText(Utils.getTitleDateString(activity));
    }

    @Override
    public void onEventMainThread(final Events.ShowProgress event) {
        super.onEventMainThread(event);
        showChartProgress();
    }

    public void onEventMainThread(final UpdateChartUsage chartData) {
    }

    @Override
    public void onEventMainThread(final ChartData data) {
        Safety.doRun(new Safety.Fn() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void run() {
                if (getView() != null) {
                    TextView title = Utils.id(getView(), R.id.complete_usage);
                    // Only the two known energy types set the heading; any other value leaves the
                    // previous text in place.
                    if (MainActivity.selectedEnergyType == EnergyType.POBRANA_A_PLUS) {
                        title.setText(R.string.a_plus_usage_title);
                    } else if (MainActivity.selectedEnergyType == EnergyType.ODDANA_A_MINUS) {
                        title.setText(R.string.a_minus_usage_title);
                    }
                }

                // Progress is hidden before the null checks so the spinner stops even when the
                // response is empty.
                hideChartProgress();

                if (data == null || data.getResponse() == null) {
                    return;
                }

                final TextView dateTitle = Utils.id(getView(), R.id.usage_title);

                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                dateTitle.setText(Utils.getTitleDateString(activity));

                final Response response = data.getResponse();

                // The unit and the branch below come from the response's meter object, not from
                // the selected type; an unmatched object gives null and takes the empty branch.
                final EnergyType energyType = EnergyType.findObjectFromObisText(response.getMeterObject());
                // Totals are keyed by zone index, and LinkedHashMap keeps the zones in first-seen
                // order.
                final HashMap<Object, Double> totalZonesUsage = new LinkedHashMap<>();

                final List<MainChart> mainChart = response.getMainChart();
                float totalUsage = 0;
                boolean estimated = false;

                if (mainChart != null && !mainChart.isEmpty() && energyType != null) {
                    // Run before the loop so every entry's zone list is prepared before it is read
                    // by position.
                    Utils.fixNullZones(mainChart);

                    for (final MainChart mChart : mainChart) {
                        // Position i in each entry's zone list belongs to response zone i.
                        // Example: entries [1.5, 0.5] and [2.0, 1.0] give zone totals 3.5 and 1.5
                        // and totalUsage 5.0.
                        for (int zoneIndex = 0; zoneIndex < response.getZones().size(); zoneIndex++) {
                            final Zone zone = response.getZones().get(zoneIndex);
                            final Double zoneUsage = mChart.getZones().get(zoneIndex);

                            if (totalZonesUsage.containsKey(zone.getIndex())) {
                                Double usage = totalZonesUsage.get(zone.getIndex());

                                // A key stored with a null value is counted as zero before adding.
                                if (usage == null) {
                                    usage = 0.0D;
                                }

                                totalZonesUsage.put(zone.getIndex(), usage + zoneUsage);
                            } else {
                                totalZonesUsage.put(zone.getIndex(), zoneUsage);
                            }

                            totalUsage += zoneUsage;
                            // One estimated entry is enough to mark the whole period as estimated.
                            if (mChart.isEst()) {
                                estimated = true;
                            }
                        }
                    }

                    TextView usage = Utils.id(getView(), R.id.usage);
                    String round = Utils.floatToString(totalUsage);
                    // strip removes commas only from both ends, so a string such as "12," becomes
                    // "12" while inner commas stay.
                    round = StringUtils.strip(round, ",");

                    String units = energyType.energyUnit;
                    usage.setText(round + " " + units);
                    RecyclerView zones = Utils.id(getView(), R.id.zones);
                    // The zone grid uses two columns.
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
                    gridLayoutManager.setAutoMeasureEnabled(true);
                    zones.setLayoutManager(gridLayoutManager);

                    zones.setVisibility(View.VISIBLE);
                    RecyclerView.ItemAnimator itemAnimator = zones.getItemAnimator();
                    // Turning off change animations stops items from cross-fading each time the
                    // adapter is replaced.
                    if (itemAnimator instanceof SimpleItemAnimator) {
                        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                    }

                    // The adapter gets its own list of zones; addEstimate and addExtra add entries
                    // only when an estimated entry or a sub chart exists.
                    ZonesAdapter zonesAdapter = new ZonesAdapter(new ArrayList<>(response.getZones()), getActivity());
                    if (estimated) {
                        zonesAdapter.addEstimate();
                    }

                    List<MainChart> subChart = response.getSubChart();
                    if (subChart != null && !subChart.isEmpty()) {
                        zonesAdapter.addExtra();
                    }

                    zones.setAdapter(zonesAdapter);
                } else {
                    // Without data or a known energy type the zone grid is removed and the total
                    // shows a dash, with the unit when the type is known.
                    RecyclerView zones = Utils.id(getView(), R.id.zones);
                    zones.setVisibility(View.GONE);

                    TextView usage = Utils.id(getView(), R.id.usage);
                    String units = energyType != null ? energyType.energyUnit : "";
                    usage.setText("- " + units);
                }

                // The label and the chart take opposite visibilities: the label shows only when
                // the main chart is null or empty, so an unknown energy type with data still shows
                // the chart.
                final int visibility = (mainChart == null || mainChart.isEmpty()) ? View.VISIBLE : View.INVISIBLE;

                TextView noValues = Utils.id(getView(), R.id.no_values);
                noValues.setText(R.string.no_chart_values);
                Utils.id(getView(), R.id.no_values).setVisibility(visibility);

                final ValsavioChart usageChart = Utils.id(getView(), R.id.chart);
                // The chart always gets the response, even when it has no main entries.
                usageChart.setMainChart(response, null, null);
                usageChart.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

                // A left-to-right swipe goes back in time like the left arrow, and a right-to-left
                // swipe goes forward.
                usageChart.setSwipeListener(new ValsavioChartSwipeListener() {
                    @Override
                    public void swipedFromLeftToRight() {
                        leftArrowClicked();
                    }

                    @Override
                    public void swipedFromRightToLeft() {
                        rightArrowClicked();
                    }
                });
            }
        });
    }

    /**
     * Closes any popup open on the chart; does nothing once the view is gone.
     */
    public void onEventMainThread(final HideAllPopups allPopups) {
        if (getView() == null) {
            return;
        }

        ValsavioChart usageChart = Utils.id(getView(), R.id.chart);
        usageChart.hidePopup();
    }

    @SuppressWarnings("ConstantConditions")
    public void onEventMainThread(final BadChartResponse badChartResponse) {
        hideChartProgress();

        if (getView() == null) {
            return;
        }

        TextView noValues = Utils.id(getView(), R.id.no_values);
        noValues.setVisibility(View.VISIBLE);
        noValues.setText(badChartResponse.message());

        RecyclerView zones = Utils.id(getView(), R.id.zones);
        zones.setAdapter(null);

        ValsavioChart usageChart = Utils.id(getView(), R.id.chart);
        usageChart.setVisibility(View.INVISIBLE);

        TextView usage = Utils.id(getView(), R.id.usage);
        usage.setText("---");

        setCurrentDate();
    }
}
