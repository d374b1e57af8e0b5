/*
 * Shows each zone's share of total energy use as a card with its label, a percentage and an amount
 * with a unit. The caller supplies per-index totals with setResults and the grand total with
 * setSum; binding reads both, so they must be set before rows are bound or refreshed. A zone's
 * percentage is its total divided by the sum, and the percentage text is coloured by zone index.
 * While results are null or empty, only the label is written.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.chartdata.Zone;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.Utils;

public class ZonesCardAdapter extends SimpleBaseRecyclerViewAdapter<Zone, ZonesCardAdapter.Holder> {
    int greenColor;
    int lightGreenColor;
    /**
     * Denominator for every percentage; it stays 0 until setSum is called.
     */
    private float sum;
    /**
     * Zone index mapped to that zone's total, the same shape the simulator adapter's calculate
     * produces.
     */
    private HashMap<Integer, Float> results;
    String energyUnit;
    DecimalFormat decimalFormat = new DecimalFormat("0.##");

    public ZonesCardAdapter(List<Zone> items, Context context, int precision, String unit) {
        super(items, context);
        layoutRes = R.layout.zone_item_view_card;
        this.energyUnit = unit;
        greenColor = ContextCompat.getColor(context, R.color.alert_btn_color);
        lightGreenColor = ContextCompat.getColor(context, R.color.tariff_day_color);
    }

    @Override
    protected RecyclerView.ViewHolder makeHolder(View itemView) {
        return new Holder(itemView);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final Zone item = getItem(position);

        holder.zoneName.setText(StringUtils.strip(item.getLabel(), ":"));
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                float value = 0;
                int index = item.getIndex();

                if (results != null && !results.isEmpty()) {

                    // A zone index with no entry counts as 0.
                    if (results.get(index) != null) {
                        value = results.get(index);
                    }

                    // For example, value 25 and sum 200 give 12.5, which Math.round turns into
                    // "13%"; float division does not throw when sum is 0.
                    float result = (value * 100) / sum;
                    holder.zonePercent.setText(Math.round(result) + "%");
                    // Any comma at either end of the formatted number is removed before the unit
                    // is appended.
                    holder.zoneKwh.setText(StringUtils.strip(Utils.floatToString(value), ",") + " " + energyUnit);
                    int color = ContextCompat.getColor(getContext(), R.color.zone1);
                    // Index 0, 1 and 2 choose zone1, zone2 and zone3; any other index keeps the
                    // zone1 default.
                    switch (index) {
                        case 0:
                            color = ContextCompat.getColor(getContext(), R.color.zone1);
                            break;
                        case 1:
                            color = ContextCompat.getColor(getContext(), R.color.zone2);
                            break;
                        case 2:
                            color = ContextCompat.getColor(getContext(), R.color.zone3);
                            break;
                    }

                    holder.zonePercent.setTextColor(color);
                }
            }
        });
    }

    /**
     * Stored by reference; rows pick it up only on their next bind.
     */
    public void setResults(HashMap<Integer, Float> results) {
        this.results = results;
    }

    public void setSum(float sum) {
        this.sum = sum;
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView zoneName, zonePercent, zoneKwh;

        public Holder(View itemView) {
            super(itemView);
            zoneName = Utils.id(itemView, R.id.zone_name);
            zonePercent = Utils.id(itemView, R.id.zone_percent_usage);
            zoneKwh = Utils.id(itemView, R.id.zone_kwh_usage);
        }
    }
}
