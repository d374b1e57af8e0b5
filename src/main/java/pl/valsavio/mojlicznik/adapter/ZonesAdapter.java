/*
 * Shows a legend of energy zones, one row per zone with its label and an icon tinted by zone
 * index. Two kinds of synthetic rows, an estimate and a produced-energy entry, replace the icon
 * and text with their own. addEstimate and addExtra each append their kind with index -1 only if
 * no row of that kind is present, then refresh the whole list.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.chartdata.Zone;
import pl.valsavio.mojlicznik.utils.Utils;

public class ZonesAdapter extends SimpleBaseRecyclerViewAdapter<Zone, ZonesAdapter.Holder> {
    public ZonesAdapter(List<Zone> items, Context context) {
        super(items, context);
        this.layoutRes = R.layout.zone_item_view;
    }

    @Override
    protected RecyclerView.ViewHolder makeHolder(View itemView) {
        return new ZonesAdapter.Holder(itemView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Zone zone = getItem(position);
        // Colons are stripped from both ends of the label, so "Day:" becomes "Day".
        holder.zoneName.setText(StringUtils.strip(zone.getLabel(), ":"));

        holder.zoneName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.type_a, 0, 0, 0);
        // Index 0, 1 and 2 choose zone1, zone2 and zone3; any other index, including the -1 of
        // synthetic rows, keeps zone1.
        int color = ContextCompat.getColor(getContext(), R.color.zone1);
        switch (zone.getIndex()) {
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

        // mutate keeps the tint from spreading to other views sharing this drawable.
        Drawable drawable = holder.zoneName.getCompoundDrawables()[0].mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        holder.zoneName.setCompoundDrawables(drawable, null, null, null);

        // The estimate check runs before the produced check, so a zone with both flags ends with
        // the produced icon and text.
        if (zone.estimate) {
            holder.zoneName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.type_estimate, 0, 0, 0);
            holder.zoneName.setText(R.string.estimate);
        }

        if (zone.returned) {
            holder.zoneName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.type_given, 0, 0, 0);
            holder.zoneName.setText(R.string.label_produced);
        }
    }

    /**
     * Adds at most one estimate row: calling it again returns early once an estimate row is found,
     * and a null item list is treated as empty.
     */
    public void addEstimate() {
        if (getItems() != null) {
            for (Zone zone : getItems()) {
                if (zone.estimate) {
                    return;
                }
            }
        }
        Zone estimate = new Zone();
        estimate.setIndex(-1);
        estimate.setLabel("");
        estimate.estimate = true;
        addItem(estimate);
        notifyDataSetChanged();
    }

    /**
     * Same one-of-a-kind rule as addEstimate, applied to the produced-energy row.
     */
    public void addExtra() {
        if (getItems() != null) {
            for (Zone zone : getItems()) {
                if (zone.returned) {
                    return;
                }
            }
        }
        Zone zone = new Zone();
        zone.setIndex(-1);
        zone.setLabel("");
        zone.returned = true;
        addItem(zone);
        notifyDataSetChanged();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView zoneName;

        public Holder(View itemView) {
            super(itemView);
            this.zoneName = Utils.id(itemView, R.id.zone_name);
        }
    }
}
