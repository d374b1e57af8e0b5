/*
 * Shows one period of energy readings as a chart with a markers overlay, the lowest and highest
 * readings, and the usage summed between two markers, all driven by bus events. onCreateView binds
 * the views and shows the current date title, and onDestroyView unbinds them. The arrow clicks
 * move the shared date held by Utils and post ReloadChart. A ChartData event then fills the chart,
 * the min/max labels and the visibility of the views. A MarkersUpdated event recomputes the range
 * usage from the sticky ChartData. The remaining handlers pass ranges, bar bounds and snap
 * positions straight into the chart and the markers view. Throughout, the value of one MainChart
 * entry is the sum of its zones.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.api.model.chartdata.Response;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.BadChartResponse;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.EnergyType;
import pl.valsavio.mojlicznik.utils.Events;
import pl.valsavio.mojlicznik.utils.HideAllPopups;
import pl.valsavio.mojlicznik.utils.MarkersViewReset;
import pl.valsavio.mojlicznik.utils.RedrawMarkersView;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.UpdateChartUsage;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.ClearMarkersView;
import pl.valsavio.mojlicznik.utils.views.ValsavioChart;
import pl.valsavio.mojlicznik.utils.views.FillMarkerView;
import pl.valsavio.mojlicznik.utils.views.MarkersView;
import pl.valsavio.mojlicznik.utils.views.Ranges;
import pl.valsavio.mojlicznik.utils.views.StoppableScrollView;

public class UsageMarkersFragment extends BaseFragment {

    /**
     * Set in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;
    @BindView(R.id.usage_title)
    TextView usageTitle;
    @BindView(R.id.chart_markers)
    ValsavioChart valsavioChart;
    @BindView(R.id.markers_view)
    MarkersView markersView;
    @BindView(R.id.progress_chart)
    FrameLayout progressChart;

    @BindView(R.id.left)
    ImageView left;
    @BindView(R.id.right)
    ImageView right;

    @BindView(R.id.usage_min_date)
    TextView usageMinDate;
    @BindView(R.id.usage_min)
    TextView usageMin;
    @BindView(R.id.usage_start_layout)
    LinearLayout usageStartLayout;
    @BindView(R.id.usage_max_date)
    TextView usageMaxDate;
    @BindView(R.id.usage_max)
    TextView usageMax;
    @BindView(R.id.usage_end_layout)
    LinearLayout usageEndLayout;
    @BindView(R.id.usage_in_time)
    TextView usageInTime;
    @BindView(R.id.usage_date)
    TextView usageDate;
    @BindView(R.id.usage)
    TextView usage;

    @BindView(R.id.usage_area_layout)
    LinearLayout usageAreaLayout;
    @BindView(R.id.stoppable_scroll)
    StoppableScrollView stoppableScroll;

    @BindView(R.id.no_values)
    TextView noValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usage_markers, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The title reflects the shared date at once, before any chart data arrives.
        setCurrentDate();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, every bound field is null, so handlers that touch views would meet null if
        // they ran later.
        unbinder.unbind();
    }


    @OnClick({R.id.left, R.id.right})
    public void onClick(View view) {
        // Both branches are the same apart from the direction the shared date moves.
        switch (view.getId()) {
            case R.id.left:
                Utils.moveDateBack();
                setCurrentDate();
                showChartProgress();
                // Only the message text is cleared; its visibility stays as it was until a
                // ChartData or BadChartResponse handler sets it.
                noValues.setText("");
                // Posts the reload request to the bus for whichever subscriber loads data for the
                // new date.
                BusProvider.get().post(new Events.ReloadChart());
                break;
            case R.id.right:
                Utils.moveDateForward();
                setCurrentDate();
                showChartProgress();
                noValues.setText("");
                BusProvider.get().post(new Events.ReloadChart());
                break;
        }
    }

    /**
     * The left and right snaps are handled independently, so either label pair can update while
     * the other snap is null; the range usage needs both.
     */
    public void onEventMainThread(final Events.MarkersUpdated event) {
        if (event == null)
            return;
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                ValsavioChart.Wrapper wrapperLeft = event.getCurrentLeftSnap();
                ValsavioChart.Wrapper wrapperRight = event.getCurrentRightSnap();

                Response response = BusProvider.get().getStickyEvent(ChartData.class).getResponse();
                // The unit shown after each value comes from the energy type matched to the
                // response's meter object text.
                EnergyType energyType = EnergyType.findObjectFromObisText(response.getMeterObject());

                // Example: left zones [1.2, 0.8] sum to 2.0, which is formatted, stripped of
                // commas at either end and given the unit.
                if (wrapperLeft != null) {

                    float usageMinValue = 0f;
                    List<Double> zones = wrapperLeft.mainChart.getZones();
                    for (Double zone : zones) {
                        usageMinValue += zone;
                    }
                    usageMin.setText(StringUtils.strip(Utils.floatToString(usageMinValue), ",") + " " + energyType.energyUnit);
                    // tm is parsed as epoch milliseconds and shown with the hour format here,
                    // while the ChartData handler uses the date format.
                    usageMinDate.setText(new DateTime(Long.valueOf(wrapperLeft.mainChart.getTm())).toString(Utils.hourFormat));

                }
                if (wrapperRight != null) {
                    float usageMaxValue = 0f;
                    List<Double> zones = wrapperRight.mainChart.getZones();
                    for (Double zone : zones) {
                        usageMaxValue += zone;
                    }
                    usageMax.setText(StringUtils.strip(Utils.floatToString(usageMaxValue), ",") + " " + energyType.energyUnit);
                    usageMaxDate.setText(new DateTime(Long.valueOf(wrapperRight.mainChart.getTm())).toString(Utils.hourFormat));
                }

                // The range usage is the sum over all entries from the left snap's entry through
                // the right snap's entry inclusive.
                if (wrapperLeft != null && wrapperRight != null) {

                    float usageValue = 0f;
                    MainChart from = wrapperLeft.mainChart;
                    MainChart to = wrapperRight.mainChart;
                    List<MainChart> mainCharts = response.getMainChart();
                    if (mainCharts != null && !mainCharts.isEmpty()) {
                        // indexOf matches entries with MainChart.equals and returns -1 when none
                        // matches.
                        int indexFrom = mainCharts.indexOf(from);
                        int indexTo = mainCharts.indexOf(to);

                        // subList's end is exclusive, hence indexTo + 1. Example: 24 entries, from
                        // at 3 and to at 5 give subList(3, 6), three entries summed.
                        List<MainChart> mainChartValues = mainCharts.subList(indexFrom, indexTo + 1 <= mainCharts.size() ? indexTo + 1 : indexTo);
                        for (MainChart mainChart : mainChartValues) {
                            List<Double> zones = mainChart.getZones();
                            for (Double zone : zones) {
                                usageValue += zone;
                            }
                        }
                        usage.setText(StringUtils.strip(Utils.floatToString(usageValue), ",") + " " + energyType.energyUnit);
                        // The formatted usage text is published to other subscribers as
                        // UpdateChartUsage.
                        BusProvider.get().post(new UpdateChartUsage(usage.getText()));
                    }

                    // Built from the two date labels just set, so it is only current when both
                    // snaps were present.
                    usageDate.setText(usageMinDate.getText() + " - " + usageMaxDate.getText());

                }
            }
        }, false);
    }

    public void onEventMainThread(HideAllPopups event) {
        valsavioChart.hidePopup();
    }

    /**
     * Returns early when the fragment is not attached to an activity, since the title string needs
     * one.
     */
    void setCurrentDate() {
        if (getActivity() == null)
            return;
        usageTitle.setText(Utils.getTitleDateString(getActivity()));
    }

    @Override
    public void onEventMainThread(final ChartData chartData) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                // Progress is hidden first, so it disappears even when the data below turns out to
                // be null.
                hideChartProgress();
                // The area label follows the globally selected energy type; any other type leaves
                // the previous text.
                if (MainActivity.selectedEnergyType == EnergyType.POBRANA_A_PLUS) {
                    usageInTime.setText(R.string.usage_area);
                } else if (MainActivity.selectedEnergyType == EnergyType.ODDANA_A_MINUS) {
                    usageInTime.setText(R.string.usage_area_minus);
                }

                if (chartData == null || chartData.getResponse() == null)
                    return;

                final Response response = chartData.getResponse();

                if (getActivity() == null)
                    return;

                usageTitle.setText(Utils.getTitleDateString(getActivity()));

                response.getType();

                // The chart receives both the response and the markers overlay it works with; the
                // third argument is passed as null.
                valsavioChart.setMainChart(response, markersView, null);

                List<MainChart> mainCharts = response.getMainChart();

                if (mainCharts != null && !mainCharts.isEmpty()) {
                    // Entries are ordered by zone sum. On ties, both Collections.min and
                    // Collections.max keep the earliest entry in the list.
                    MainChart min = Collections.min(mainCharts, new Comparator<MainChart>() {
                        @Override
                        public int compare(MainChart mainChartLeft, MainChart mainChartRight) {

                            float valueLeft = 0f;
                            List<Double> zonesLeft = mainChartLeft.getZones();
                            for (Double zone : zonesLeft) {
                                valueLeft += zone;
                            }

                            float valueRight = 0f;
                            List<Double> zonesRight = mainChartRight.getZones();
                            for (Double zone : zonesRight) {
                                valueRight += zone;
                            }

                            // The float sums are boxed and compared with ObjectUtils.compare.
                            return ObjectUtils.compare(valueLeft, valueRight);
                        }
                    });
                    MainChart max = Collections.max(mainCharts, new Comparator<MainChart>() {
                        @Override
                        public int compare(MainChart mainChartLeft, MainChart mainChartRight) {

                            float valueLeft = 0f;
                            List<Double> zonesLeft = mainChartLeft.getZones();
                            for (Double zone : zonesLeft) {
                                valueLeft += zone;
                            }

                            float valueRight = 0f;
                            List<Double> zonesRight = mainChartRight.getZones();
                            for (Double zone : zonesRight) {
                                valueRight += zone;
                            }

                            return ObjectUtils.compare(valueLeft, valueRight);
                        }
                    });

                    // The comparator's sums are not kept, so the sums of the chosen entries are
                    // computed again. Example: zones [0.5, 1.5] give 2.0.
                    float maxValue = 0f;
                    List<Double> zonesMax = max.getZones();
                    for (Double zone : zonesMax) {
                        maxValue += zone;
                    }

                    float minValue = 0f;
                    List<Double> zonesMin = min.getZones();
                    for (Double zone : zonesMin) {
                        minValue += zone;
                    }

                    // These values carry no unit and their dates use the date format, unlike the
                    // marker handler, which overwrites them once markers move.
                    usageMin.setText(String.valueOf(StringUtils.strip(Utils.floatToString(minValue), ",")));
                    usageMax.setText(String.valueOf(StringUtils.strip(Utils.floatToString(maxValue), ",")));
                    usageMinDate.setText(new DateTime(Long.valueOf(min.getTm())).toString(Utils.dateFormat));
                    usageMaxDate.setText(new DateTime(Long.valueOf(max.getTm())).toString(Utils.dateFormat));
                }


                List<MainChart> mainChart = response.getMainChart();

                // The no-values message is visible only when the list is null or empty, and the
                // chart and the three summary layouts take the opposite state.
                int noValuesVisibility = (mainChart != null && !response.getMainChart().isEmpty()) ? View.INVISIBLE : View.VISIBLE;

                // The text is set every time; when data is present it is simply invisible.
                noValues.setText(R.string.no_chart_values);
                noValues.setVisibility(noValuesVisibility);
                valsavioChart.setVisibility(noValuesVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                usageStartLayout.setVisibility(noValuesVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                usageEndLayout.setVisibility(noValuesVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                usageAreaLayout.setVisibility(noValuesVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

            }
        });
    }

    public void onEventMainThread(MarkersViewReset event) {
        markersView.reset();
    }

    public void onEventMainThread(Ranges ranges) {
        // Both range bounds are copied before a single redraw of the chart.
        valsavioChart.xRangeLeft = ranges.getxRangeLeft();
        valsavioChart.xRangeRight = ranges.getxRangeRight();
        valsavioChart.invalidate();
    }

    public void onEventMainThread(RectF event) {
        // The bar rectangle is copied into the markers view's own RectF; no redraw is triggered
        // here.
        markersView.bar.set(event);
    }

    public void onEventMainThread(RedrawMarkersView event) {
        markersView.invalidate();
    }

    public void onEventMainThread(FillMarkerView event) {
        // Each event appends one entry to each of the three snap lists, so the lists grow
        // together. ClearMarkersView empties them before a new round of fills.
        markersView.leftHandleSnapDimensions.add(event.leftSnap);
        markersView.rightHandleSnapDimensions.add(event.rightSnap);
        markersView.allSnapDimensions.add(event.allSnap);
    }

    public void onEventMainThread(ClearMarkersView event) {
        markersView.leftHandleSnapDimensions.clear();
        markersView.rightHandleSnapDimensions.clear();
        markersView.allSnapDimensions.clear();
    }

    @Override
    public void onEventMainThread(final Events.ShowProgress showProgress) {
        super.onEventMainThread(showProgress);
        showChartProgress();
    }

    /**
     * Shows the error message in place of the chart and replaces the three values with dashes; the
     * summary layouts keep their visibility.
     */
    public void onEventMainThread(final BadChartResponse badChartResponse) {
        hideChartProgress();
        noValues.setVisibility(View.VISIBLE);
        noValues.setText(badChartResponse.message());
        setCurrentDate();
        usageMin.setText("---");
        usageMax.setText("---");
        usage.setText("---");
        valsavioChart.setVisibility(View.INVISIBLE);
    }
}
