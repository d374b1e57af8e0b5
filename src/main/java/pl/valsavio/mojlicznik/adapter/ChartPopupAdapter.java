/*
 * Shows chart readings in a list: each ChartPopupItem becomes one row with a label coloured by its
 * zone, a date, and a value formatted to the item's precision and followed by the energy unit. Row
 * views come from chart_item_view and are wrapped in Holder by makeHolder.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.chartdata.Zone;
import pl.valsavio.mojlicznik.utils.EnergyType;
import pl.valsavio.mojlicznik.utils.Utils;

public class ChartPopupAdapter extends SimpleBaseRecyclerViewAdapter<ChartPopupAdapter.ChartPopupItem, ChartPopupAdapter.Holder> {

    /**
     * Supplies the unit text appended to every value.
     */
    EnergyType energyType;

    public ChartPopupAdapter(List<ChartPopupItem> dataContainer, Context context, EnergyType energyType) {
        super(dataContainer, context);
        // Sets the inherited layoutRes to the row layout that Holder expects.
        layoutRes = R.layout.chart_item_view;
        this.energyType = energyType;
    }

    @Override
    protected RecyclerView.ViewHolder makeHolder(View v) {
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ChartPopupItem data = getItem(position);
        // Colons are stripped from both ends of the label, e.g. "Zone 1:" becomes "Zone 1".
        holder.label.setText(StringUtils.strip(data.label, ":"));

        int color = ContextCompat.getColor(getContext(), R.color.zone1);
        // Zone indexes 0 to 2 map to zone1 to zone3. Any other index keeps the zone1 default.
        switch (data.zone.getIndex()) {
            case 0: color = ContextCompat.getColor(getContext(), R.color.zone1); break;
            case 1: color = ContextCompat.getColor(getContext(), R.color.zone2); break;
            case 2: color = ContextCompat.getColor(getContext(), R.color.zone3); break;
        }

        holder.label.setTextColor(color);

        holder.date.setText(data.date);

        // Precision 2 builds "0.00". Precision 0, or a negative precision, leaves "0.", which
        // makes DecimalFormat always show the separator.
        StringBuilder pattern = new StringBuilder("0.");
        for (int i = 0; i < data.precision; i++) {
            pattern.append("0");
        }
        DecimalFormat df = new DecimalFormat(pattern.toString());
        // Commas at either end of the formatted text are stripped, such as a trailing decimal
        // comma left by the "0." pattern.
        holder.value.setText(StringUtils.strip(Utils.format(df, data.value), ",") + " " + energyType.energyUnit);
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView label;
        TextView value;
        TextView date;

        public Holder(View root) {
            super(root);
            label = Utils.id(root, R.id.label);
            value = Utils.id(root, R.id.value);
            date = Utils.id(root, R.id.date);
        }
    }

    public static class ChartPopupItem {
        String label;
        String date;
        float value;
        Zone zone;
        int precision;

        /**
         * The parameter order (precision, zone, label, date, value) differs from the field order,
         * so callers must match it.
         */
        public ChartPopupItem(int precision, Zone zone, String label, String date, float value) {
            this.label = label;
            this.date = date;
            this.value = value;
            this.zone = zone;
            this.precision = precision;
        }
    }

}
