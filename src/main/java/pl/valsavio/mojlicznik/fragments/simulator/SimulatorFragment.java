/*
 * Displays a usage chart for the current period together with a selectable list of tariffs, and
 * reacts to events delivered through the bus from BusProvider. The arrow buttons shift the shared
 * date in Utils and post reload events, and chart results arrive back through the ChartData
 * handlers, which fill the chart and tariff list. Tapping a tariff posts a chart request carrying
 * that tariff's name and detaches the item touch listener, so further taps are ignored. The
 * listener is attached again only through onRecyclerUpdated, which the adapter can call because it
 * receives this fragment as its RecyclerChangeListener. BadChartResponse clears the list so the
 * next good result starts with a new adapter.
 */
package pl.valsavio.mojlicznik.fragments.simulator;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.adapter.SimulatorTariffAdapter;
import pl.valsavio.mojlicznik.api.ChartDataForSimulator;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.chartdata.Response;
import pl.valsavio.mojlicznik.api.model.chartdata.Tariff;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.BadChartResponse;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.Events;
import pl.valsavio.mojlicznik.utils.HideAllPopups;
import pl.valsavio.mojlicznik.utils.RequestChartData;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.ValsavioChart;
import pl.valsavio.mojlicznik.utils.views.RecyclerChangeListener;
import pl.valsavio.mojlicznik.utils.views.RecyclerItemClickListener;
import pl.valsavio.mojlicznik.utils.views.StoppableScrollView;

import timber.log.Timber;

public class SimulatorFragment extends BaseFragment implements RecyclerChangeListener {

    /**
     * Shared between the click callback, the ChartData handler and onRecyclerUpdated, which attach
     * and detach this single instance to throttle tariff selection.
     */
    RecyclerItemClickListener listener = new RecyclerItemClickListener(
            getActivity(),
            new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(final View view, final int position) {
                    Safety.doRun(new Safety.Fn() {
                        @Override
                        public void run() {
                            showChartProgress();
                            //Check if we can still work with this view
                            final View rootView = getView();
                            if (rootView == null) {
                                return;
                            }
                            final RecyclerView recyclerView = Utils.id(rootView, R.id.list);
                            final SimulatorTariffAdapter adapter = (SimulatorTariffAdapter) recyclerView.getAdapter();
                            // The listener is removed before the adapter check, so selection stays
                            // blocked even when there is no adapter to select from.
                            recyclerView.removeOnItemTouchListener(listener);
                            if (adapter == null) {
                                return;
                            }
                            final Tariff tariff = adapter.getTariffs().get(position);
                            // The request carries one entry, keyed "simulatedTariff", holding the
                            // name of the tapped tariff, for example "G12".
                            final HashMap<String, String> hashMap = new LinkedHashMap<>();
                            hashMap.put("simulatedTariff", tariff.getName());
                            // The selection is marked in the adapter before the request is posted,
                            // so the tapped row reflects the choice while the new chart loads.
                            adapter.setSelection(position);
                            BusProvider.get().post(new RequestChartData(hashMap, true));

                        }
                    });
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simulator, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View rootView = getView();
        if (rootView == null) {
            return;
        }
        final RecyclerView recyclerView = Utils.id(rootView, R.id.list);
        // A default layout manager is set here. The first successful chart result replaces it with
        // an auto-measuring one when it builds the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setCurrentDate();

        // Each arrow changes the date first, then refreshes the title from the new date, and only
        // then asks for a reload. The empty-state text is cleared so a stale message does not show
        // during loading.
        Utils.id(view, R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.moveDateBack();
                setCurrentDate();
                showChartProgress();
                final View rootView = getView();
                if (rootView == null) {
                    return;
                }
                ((TextView) Utils.id(rootView, R.id.no_values)).setText("");
                // Both the general and the simulator reload events are posted, so any subscriber
                // to either one refetches for the new date.
                BusProvider.get().post(new Events.ReloadChart());
                BusProvider.get().post(new Events.ReloadChartForSimulator());
            }
        });

        Utils.id(view, R.id.right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.moveDateForward();
                setCurrentDate();
                showChartProgress();
                final View rootView = getView();
                if (rootView == null) {
                    return;
                }
                ((TextView) Utils.id(rootView, R.id.no_values)).setText("");
                BusProvider.get().post(new Events.ReloadChart());
                BusProvider.get().post(new Events.ReloadChartForSimulator());
            }
        });

    }

    /**
     * Quietly does nothing if the view or the activity is already gone, which makes it callable
     * from late event callbacks.
     */
    void setCurrentDate() {
        final View rootView = getView();
        if (rootView == null) {
            return;
        }
        final TextView title = Utils.id(rootView, R.id.usage_title);
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        title.setText(Utils.getTitleDateString(activity));
    }

    @Override
    public void onEventMainThread(Events.ShowProgress event) {
        super.onEventMainThread(event);
        showChartProgress();
    }

    /**
     * Unwraps the simulator-specific event and handles it exactly like a plain ChartData result.
     */
    public void onEventMainThread(final ChartDataForSimulator event) {
        onEventMainThread(event.getChartData());
    }

    @Override
    public void onEventMainThread(final ChartData chartData) {
        Timber.e("Simulator chartData");
        // A counter or date change drops the adapter here, so the code below takes the branch that
        // builds a fresh adapter instead of updating the old one.
        if (chartData.isCounterChanged() || chartData.isDateChanged()) {
            final View rootView = getView();
            if (rootView == null) {
                return;
            }
            ((RecyclerView) Utils.id(rootView, R.id.list)).setAdapter(null);
        }
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                hideChartProgress();
                if (chartData.getResponse() != null) {
                    final Response response = chartData.getResponse();

                    final View rootView = getView();
                    if (rootView == null) {
                        return;
                    }
                    final TextView title = Utils.id(rootView, R.id.usage_title);
                    if (getActivity() == null) {
                        return;
                    }
                    title.setText(Utils.getTitleDateString(getActivity()));
                    final ValsavioChart chart = Utils.id(rootView, R.id.chart);
                    response.getType();
                    chart.setMainChart(response, null, null);
                    // The placeholder shows when the main chart is null or empty, and the chart
                    // itself takes the opposite state.
                    int visibility = response.getMainChart() == null || response.getMainChart().isEmpty() ? View.VISIBLE : View.INVISIBLE;
                    ((TextView) Utils.id(getView(), R.id.no_values)).setText(R.string.no_chart_values);
                    Log.e("SimulatorFragment", "visibility: " + visibility + "  " + response.getMainChart());
                    Utils.id(getView(), R.id.no_values).setVisibility(visibility);
                    // The chart always takes the opposite visibility of the placeholder.
                    chart.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

                    // The tariffs are copied so the filtering below removes entries from this
                    // local list and not from the response's list.
                    final List<Tariff> tariffs = new ArrayList<>(response.getTariffs());

                    final RecyclerView recyclerView = Utils.id(getView(), R.id.list);
                    recyclerView.setNestedScrollingEnabled(false);
                    if (chart.getVisibility() == View.VISIBLE && !tariffs.isEmpty()) {
                        // The iterator is taken before either loop. Because a name cannot start
                        // with both "C" and "G", at most one loop consumes it.
                        final Iterator<Tariff> iterator = tariffs.iterator();
                        //TODO zastanowic sie nad lepszym sortowaniem
                        final Tariff firstTariff = tariffs.get(0);
                        // The first tariff's prefix picks the whitelist. For example, [C11, C21,
                        // C12A] becomes [C11, C12A]. A first name starting with neither letter
                        // leaves the list untouched, and the first tariff itself is dropped if it
                        // is not on the whitelist.
                        if (firstTariff.getName().startsWith("C")) {
                            while (iterator.hasNext()) {
                                final Tariff tariff = iterator.next();
                                if (!Arrays.asList("C11", "C12A", "C12B").contains(tariff.getName())) {
                                    iterator.remove();
                                }
                            }
                        }
                        if (firstTariff.getName().startsWith("G")) {
                            while (iterator.hasNext()) {
                                final Tariff tariff = iterator.next();
                                if (!Arrays.asList("G11", "G12", "G12W", "G12R").contains(tariff.getName())) {
                                    iterator.remove();
                                }
                            }
                        }

                        Timber.e("Adapter : " + recyclerView.getAdapter());
                        recyclerView.setVisibility(View.VISIBLE);
                        // A null adapter means either the first load or a reset after a counter or
                        // date change or a bad response. Any other result just feeds new data into
                        // the existing adapter.
                        if (recyclerView.getAdapter() == null) {
                            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                            layoutManager.setAutoMeasureEnabled(true);
                            recyclerView.setLayoutManager(layoutManager);
                            RecyclerView.ItemAnimator anim = recyclerView.getItemAnimator();
                            // Change animations are turned off when the animator supports it, so
                            // rows are not cross-faded when notifyDataSetChanged runs below.
                            if (anim instanceof SimpleItemAnimator) {
                                ((SimpleItemAnimator) anim).setSupportsChangeAnimations(false);
                            }
                            recyclerView.setAdapter(new SimulatorTariffAdapter(getActivity(), tariffs, chartData, SimulatorFragment.this));
                            // Removing before adding keeps the listener from being registered
                            // twice on this list.
                            recyclerView.removeOnItemTouchListener(listener);
                            recyclerView.addOnItemTouchListener(listener);
                            // Scroll the scroll view to the top and re-enable scrolling
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("ScrollView", "simulator " + Utils.id(rootView, R.id.scroll));
                                    ((StoppableScrollView) Utils.id(rootView, R.id.scroll)).fullScroll(View.FOCUS_UP);
                                    ((StoppableScrollView) Utils.id(rootView, R.id.scroll)).setScrollEnabled(true);
                                }
                            });
                        } else {
                            final SimulatorTariffAdapter adapter = (SimulatorTariffAdapter) recyclerView.getAdapter();
                            if (adapter == null) {
                                return;
                            }
                            adapter.newTariff(chartData);
                        }
                    } else {
                        // When the chart is hidden or no tariffs are left, the whole list is
                        // removed from the layout. Any existing adapter is still kept and notified
                        // below.
                        recyclerView.setVisibility(View.GONE);
                    }

                    final SimulatorTariffAdapter adapter = (SimulatorTariffAdapter) recyclerView.getAdapter();
                    // This runs after either branch, so the listener attached a few lines earlier
                    // is detached again. Taps stay disabled until onRecyclerUpdated adds the
                    // listener back.
                    recyclerView.removeOnItemTouchListener(listener);
                    if (adapter == null) {
                        return;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });


    }

    /**
     * Closes any popup open on the chart when another part of the app asks for all popups to be
     * hidden.
     */
    public void onEventMainThread(final HideAllPopups event) {
        final View rootView = getView();
        if (rootView == null) {
            return;
        }
        ((ValsavioChart) Utils.id(rootView, R.id.chart)).hidePopup();
    }

    /**
     * Puts the metering point name from the user data into the counter label, using the
     * counter_name format string.
     */
    @Override
    public void onEventMainThread(final UserData userData) {
        Timber.e("Simulator userData");
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                final View rootView = getView();
                if (rootView == null) {
                    return;
                }
                final TextView counter = Utils.id(rootView, R.id.counter_name);
                final String name;
                name = Utils.getMetricPointName(userData);
                counter.setText(getString(R.string.counter_name, name));
            }
        });
    }

    /**
     * Shows the error message in place of the chart and hides the chart. It also resets the list's
     * layout manager and adapter, so the next successful ChartData builds a new adapter and
     * scrolls to the top.
     */
    public void onEventMainThread(BadChartResponse event) {
        Timber.e("BadChartResponse");
        hideChartProgress();
        final View rootView = getView();
        if (rootView == null) {
            return;
        }
        final TextView noValues = Utils.id(rootView, R.id.no_values);
        noValues.setVisibility(View.VISIBLE);
        noValues.setText(event.message());
        ((ValsavioChart) Utils.id(getView(), R.id.chart)).setVisibility(View.INVISIBLE);
        final RecyclerView recyclerView = Utils.id(getView(), R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(null);
        // The title is refreshed because the date may have been moved before the failed request.
        setCurrentDate();
    }

    /**
     * The size argument is not used. Any update reported by the adapter simply makes the tariff
     * list clickable again.
     */
    @Override
    public void onRecyclerUpdated(int size) {
        final View rootView = getView();
        if (rootView == null) {
            return;
        }
        ((RecyclerView) Utils.id(rootView, R.id.list)).addOnItemTouchListener(listener);
    }
}
