/*
 * Lists tariffs sorted by name, each row showing per-zone energy totals for a simulation, with one
 * row highlighted as the selected tariff. The constructor sorts the given list in place and
 * registers every tariff in a response map with no data. It then attaches the chart's current
 * response to the tariff whose name matches and records that row's position as the selection.
 * newTariff later stores a fresh response under whichever tariff is selected, so setSelection must
 * point at a valid row first. Binding sums zone values through calculate, writes one line per
 * zone, tints each line's icon by zone index, and reports to the listener once the last row is
 * bound while a selection exists.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.api.model.chartdata.Response;
import pl.valsavio.mojlicznik.api.model.chartdata.Tariff;
import pl.valsavio.mojlicznik.api.model.chartdata.Zone;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.RecyclerChangeListener;

public class SimulatorTariffAdapter extends RecyclerView.Adapter<SimulatorTariffAdapter.Holder> {
    /**
     * The same list object the caller passed in, so the sort in the constructor also reorders the
     * caller's list.
     */
    List<Tariff> tariffs = new ArrayList<>();
    LayoutInflater layoutInflater;
    ChartData chartData;
    Context context;
    /**
     * Keyed by Tariff instance, so lookups depend on Tariff's equals and hashCode; a null value
     * means that tariff has no simulated data yet and binds as dash placeholders.
     */
    HashMap<Tariff, Response> responses = new HashMap<>();
    /**
     * Position of the highlighted row; stays -1 when no tariff name matches the chart response.
     */
    int selection = -1;
    RecyclerChangeListener recyclerChangeListener;

    public SimulatorTariffAdapter(Context context, List<Tariff> tariffs, ChartData chartData, RecyclerChangeListener listener) {
        this.tariffs = tariffs;
        this.layoutInflater = LayoutInflater.from(context);
        this.chartData = chartData;
        this.context = context;
        this.recyclerChangeListener = listener;
        // ObjectUtils.compare orders a null name before any non-null name instead of throwing.
        Collections.sort(tariffs, new Comparator<Tariff>() {
            @Override
            public int compare(Tariff o1, Tariff o2) {
                return ObjectUtils.compare(o1.getName(), o2.getName());
            }
        });

        // Every tariff starts with a null response, so only the matched tariff below, or one later
        // filled by newTariff, shows real totals.
        for (Tariff tariff : tariffs) {
            this.responses.put(tariff, null);
        }

        String selectedTariff = chartData.getResponse().getTariffName();

        // StringUtils.equals is null-safe; only the first tariff with a matching name is used, and
        // with no match the selection stays -1.
        for (Tariff tariff : tariffs) {
            if (StringUtils.equals(tariff.getName(), selectedTariff)) {
                this.responses.put(tariff, chartData.getResponse());
                selection = tariffs.indexOf(tariff);
                break;
            }
        }
    }

    /**
     * Only stores the position; no notify call is made here, so the caller must refresh the list
     * for the highlight to move.
     */
    public void setSelection(int selection) {
        this.selection = selection;
    }

    public List<Tariff> getTariffs() {
        return tariffs;
    }

    /**
     * Overwrites the response of the selected tariff; selection must be between 0 and size - 1 or
     * tariffs.get throws.
     */
    public void newTariff(ChartData chartData) {
        Tariff key = tariffs.get(selection);
        responses.put(key, chartData.getResponse());
    }

    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.simulator_tariff_view, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                final Tariff tariff = tariffs.get(position);
                String name = tariff.getName();
                final Response response = responses.get(tariff);

                // The selected row gets the divider colour and every other row the plain
                // background; both branches are needed because holders are reused between
                // positions.
                if (position == selection) {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider));
                } else {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.bg));
                }

                // All three zone lines are hidden first, so a holder reused from a three-zone
                // tariff does not keep extra lines when bound to a one- or two-zone tariff.
                holder.tariffOne.setVisibility(View.GONE);
                holder.tariffTwo.setVisibility(View.GONE);
                holder.tariffThree.setVisibility(View.GONE);
                DecimalFormat df = new DecimalFormat("0.0");
                // Filled by calculate with one total per zone index, read back below by each
                // zone's index.
                HashMap<Integer, Float> zoneTotals = new LinkedHashMap<Integer, Float>();

                // The tariff's zone count decides how many lines are shown; any count other than
                // 1, 2 or 3 leaves all three hidden and sets only the name.
                switch (tariff.getZones()) {
                    case 1: {
                        // Placeholders appear when there is no response or its zone count differs
                        // from the tariff's; for example, a two-zone tariff paired with a
                        // three-zone response shows each label followed by a dash.
                        if (response == null || (tariff.getZones() != response.getZones().size())) {
                            holder.tariffOne.setVisibility(View.VISIBLE);
                            holder.tariffOne.setText(tariff.zoneLabels.get(0) + " -");
                            setColor(holder.tariffOne, tariff.zoneLabels.get(0).index);
                        } else {
                            // Obliczamy i ustawiamy kolorki
                            holder.tariffOne.setVisibility(View.VISIBLE);
                            calculate(zoneTotals, response);
                            Zone one = response.getZones().get(0);
                            // A zone index missing from zoneTotals is shown as 0 kWh rather than
                            // failing.
                            holder.tariffOne.setText(one.getLabel() + " " + Utils.floatToString(zoneTotals.get(one.getIndex()) != null ? zoneTotals.get(one.getIndex()) : 0) + " kWh");
                            setColor(holder.tariffOne, one.getIndex());
                        }
                        break;
                    }

                    case 2: {
                        if (response == null || (tariff.getZones() != response.getZones().size())) {
                            holder.tariffOne.setVisibility(View.VISIBLE);
                            holder.tariffTwo.setVisibility(View.VISIBLE);
                            holder.tariffOne.setText(tariff.zoneLabels.get(0) + " -");
                            holder.tariffTwo.setText(tariff.zoneLabels.get(1) + " -");
                            setColor(holder.tariffOne, tariff.zoneLabels.get(0).index);
                            setColor(holder.tariffTwo, tariff.zoneLabels.get(1).index);
                        } else {
                            // Obliczamy i ustawiamy kolorki
                            holder.tariffOne.setVisibility(View.VISIBLE);
                            holder.tariffTwo.setVisibility(View.VISIBLE);
                            // Totals are recomputed on every bind; the map is local, so nothing is
                            // shared between rows.
                            calculate(zoneTotals, response);
                            Zone one = response.getZones().get(0);
                            Zone two = response.getZones().get(1);
                            holder.tariffOne.setText(one.getLabel() + " " + Utils.floatToString(zoneTotals.get(one.getIndex()) != null ? zoneTotals.get(one.getIndex()) : 0) + " kWh");
                            holder.tariffTwo.setText(two.getLabel() + " " + Utils.floatToString(zoneTotals.get(two.getIndex()) != null ? zoneTotals.get(two.getIndex()) : 0) + " kWh");
                            setColor(holder.tariffOne, one.getIndex());
                            setColor(holder.tariffTwo, two.getIndex());

                        }
                        break;
                    }
                    case 3: {
                        if (response == null || (tariff.getZones() != response.getZones().size())) {
                            holder.tariffOne.setVisibility(View.VISIBLE);
                            holder.tariffTwo.setVisibility(View.VISIBLE);
                            holder.tariffThree.setVisibility(View.VISIBLE);
                            holder.tariffOne.setText(tariff.zoneLabels.get(0) + " -");
                            holder.tariffTwo.setText(tariff.zoneLabels.get(1) + " -");
                            holder.tariffThree.setText(tariff.zoneLabels.get(2) + " -");

                            setColor(holder.tariffOne, tariff.zoneLabels.get(0).index);
                            setColor(holder.tariffTwo, tariff.zoneLabels.get(1).index);
                            setColor(holder.tariffThree, tariff.zoneLabels.get(2).index);
                        } else {
                            // Obliczamy i ustawiamy kolorki
                            holder.tariffOne.setVisibility(View.VISIBLE);
                            holder.tariffTwo.setVisibility(View.VISIBLE);
                            holder.tariffThree.setVisibility(View.VISIBLE);
                            calculate(zoneTotals, response);
                            Zone one = response.getZones().get(0);
                            Zone two = response.getZones().get(1);
                            Zone three = response.getZones().get(2);
                            holder.tariffOne.setText(one.getLabel() + " " + Utils.floatToString(zoneTotals.get(one.getIndex()) != null ? zoneTotals.get(one.getIndex()) : 0) + " kWh");
                            holder.tariffTwo.setText(two.getLabel() + " " + Utils.floatToString(zoneTotals.get(two.getIndex()) != null ? zoneTotals.get(two.getIndex()) : 0) + " kWh");
                            holder.tariffThree.setText(three.getLabel() + " " + Utils.floatToString(zoneTotals.get(three.getIndex()) != null ? zoneTotals.get(three.getIndex()) : 0) + " kWh");

                            setColor(holder.tariffOne, one.getIndex());
                            setColor(holder.tariffTwo, two.getIndex());
                            setColor(holder.tariffThree, three.getIndex());
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                holder.name.setText(name);

                // Fires only while binding the last position; with five tariffs and a selection
                // set, binding position 4 calls onRecyclerUpdated(4).
                if (selection >= 0 && position == tariffs.size() - 1) {
                    recyclerChangeListener.onRecyclerUpdated(position);
                }
            }
        });
    }

    /**
     * Zone index 0, 1 and 2 map to the zone1, zone2 and zone3 colours; any other index keeps the
     * zone1 default set before the switch.
     */
    void setColor(TextView textView, int zoneIndex) {
        // Setting the drawable with intrinsic bounds first gives it the bounds that
        // setCompoundDrawables below relies on, since that method does not set bounds itself.
        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.type_a, 0, 0, 0);
        int color = ContextCompat.getColor(context, R.color.zone1);
        switch (zoneIndex) {
            case 0:
                color = ContextCompat.getColor(context, R.color.zone1);
                break;
            case 1:
                color = ContextCompat.getColor(context, R.color.zone2);
                break;
            case 2:
                color = ContextCompat.getColor(context, R.color.zone3);
                break;
        }
        // mutate gives this view its own drawable state, so the colour filter does not spread to
        // other views using the same drawable resource.
        Drawable drawable = textView.getCompoundDrawables()[0].mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        textView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Clears zoneTotals and fills it with per-zone-index totals over all main-chart points, returning
     * the grand total. Example: points with zone values [1.0, 2.0] and [0.5, 1.5] for indices 0
     * and 1 give {0: 1.5, 1: 3.5} and return 5.0. Null or empty chart data leaves zoneTotals empty and
     * returns 0.
     */
    public float calculate(HashMap<Integer, Float> zoneTotals, Response response) {
        zoneTotals.clear();
        List<MainChart> mainCharts = response.getMainChart();
        float result = 0;
        if (mainCharts != null && !mainCharts.isEmpty()) {
            Utils.fixNullZones(mainCharts);
            for (MainChart mainChart : mainCharts) {
                // Zone values in each chart point are read by position i in the response's zone
                // list, then filed under that zone's index, so two zones with the same index add
                // into one total.
                List<Zone> zones = response.getZones();
                for (int i = 0; i < zones.size(); i++) {
                    Zone zone = zones.get(i);
                    Double zoneValue = mainChart.getZones().get(i);
                    if (zoneTotals.containsKey(zone.getIndex())) {
                        Float zoneTotal = zoneTotals.get(zone.getIndex());
                        // Guards a key that is present but mapped to null, counting it as 0 before
                        // adding.
                        if (zoneTotal == null) {
                            zoneTotal = 0f;
                        }
                        zoneTotals.put(zone.getIndex(), zoneValue.floatValue() + zoneTotal);
                    } else {
                        zoneTotals.put(zone.getIndex(), zoneValue.floatValue());
                    }
                    // The grand total adds every zone value of every point, whichever index it
                    // belongs to.
                    result += zoneValue.floatValue();
                }
            }
        }
        return result;
    }

    @Override
    public int getItemCount() {
        return tariffs.size();
    }

    /**
     * Holds the name line and up to three zone lines, looked up once when the row view is created.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        TextView name;
        TextView tariffOne;
        TextView tariffTwo;
        TextView tariffThree;

        public Holder(View itemView) {
            super(itemView);
            name = Utils.id(itemView, R.id.tariff_name);
            tariffOne = Utils.id(itemView, R.id.tariff_one);
            tariffTwo = Utils.id(itemView, R.id.tariff_two);
            tariffThree = Utils.id(itemView, R.id.tariff_three);
        }
    }
}
