/*
 * Binds AdapterItem rows, each a MeterPoint with its PPE number and address, into list_item_my_ppe
 * rows of a RecyclerView. Holder looks each row's views up once. onBindViewHolder fills the text
 * fields, hides every alarm cell and label, then walks the meter point's alarms. For each "D", "M"
 * or "H" alarm it shows the matching cell, its label and the header separator. The row count
 * follows the size of the list given to the constructor.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.userdata.Alarm;
import pl.valsavio.mojlicznik.api.model.userdata.MeterPoint;
import pl.valsavio.mojlicznik.utils.ResourceUtils;
import pl.valsavio.mojlicznik.utils.Utils;

import timber.log.Timber;

/**
 * Shows one row per meter point, with a table of its day, month and hourly ("H") alarm thresholds.
 */
public class MyPPEAdapter extends RecyclerView.Adapter<MyPPEAdapter.Holder> {

    /**
     * Keeps the given list itself, so later changes to it appear once the adapter is notified; one
     * inflater serves every row.
     */
    public MyPPEAdapter(Context context, List<AdapterItem> meterPoints) {
        this.context = context;
        this.meterPoints = meterPoints;
        layoutInflater = LayoutInflater.from(this.context);
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.list_item_my_ppe, parent, false);
        return new Holder(view);
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        final AdapterItem item = meterPoints.get(position);
        final MeterPoint meterPoint = item.meterPoint;

        holder.address.setText(item.address);
        holder.name.setText(Utils.getMetricPointName(meterPoint));
        holder.number.setText(meterPoint.id);
        // The PPE number is the format argument of the ppe_number string resource.
        holder.ppeNumber.setText(context.getString(R.string.ppe_number, item.ppeNumber));

        // Holders are recycled, so every alarm cell, label and the separator is hidden first;
        // otherwise a row with no month alarm could keep the month value bound for an earlier
        // meter point.
        holder.labelOne.setVisibility(View.GONE);
        holder.labelTwo.setVisibility(View.GONE);
        holder.labelThree.setVisibility(View.GONE);
        holder.tableHeaderSeparator.setVisibility(View.GONE);
        holder.dayAlert.setVisibility(View.GONE);
        holder.monthAlert.setVisibility(View.GONE);
        holder.hourAlert.setVisibility(View.GONE);

        Timber.e("***************");

        // alarms must not be null, as isEmpty is called on it directly. An empty list hides the
        // whole block; a list holding only other types leaves it visible with every cell hidden.
        List<Alarm> alarms = meterPoint.alarms;

        holder.llAlarms.setVisibility(alarms.isEmpty() ? View.GONE : View.VISIBLE);
        for (final Alarm alarm : alarms) {
            Timber.e("Alarm "+ToStringBuilder.reflectionToString(alarm));

            // The threshold becomes text, commas at either end are stripped and the unit appended,
            // so "12," becomes "12 kWh".
            String alarmText = Utils.doubleToString(alarm.threshold);
            alarmText = StringUtils.strip(alarmText, ",");
            alarmText = alarmText + " kWh";
            Timber.e("Alarm text: "+alarmText);
            // The type match ignores case, so "d" also fills the day column, and the label text is
            // looked up from the type code. If two alarms share a type, the later one's text wins.
            if (StringUtils.equalsIgnoreCase(alarm.type, "D")) {
                holder.dayAlert.setVisibility(View.VISIBLE);
                holder.dayAlert.setText(alarmText);
                holder.tableHeaderSeparator.setVisibility(View.VISIBLE);
                holder.labelOne.setVisibility(View.VISIBLE);
                holder.labelOne.setText(ResourceUtils.getValueFor(context, alarm.type));
            } else if (StringUtils.equalsIgnoreCase(alarm.type, "M")) {
                holder.monthAlert.setVisibility(View.VISIBLE);
                holder.monthAlert.setText(alarmText);
                holder.tableHeaderSeparator.setVisibility(View.VISIBLE);
                holder.labelTwo.setVisibility(View.VISIBLE);
                holder.labelTwo.setText(ResourceUtils.getValueFor(context, alarm.type));
            } else if (StringUtils.equalsIgnoreCase(alarm.type, "H")) {
                holder.hourAlert.setVisibility(View.VISIBLE);
                holder.hourAlert.setText(alarmText);
                holder.tableHeaderSeparator.setVisibility(View.VISIBLE);
                holder.labelThree.setVisibility(View.VISIBLE);
                holder.labelThree.setText(ResourceUtils.getValueFor(context, alarm.type));
            }
        }
        Timber.e("***************");
    }

    @Override public int getItemCount() {
        return meterPoints.size();
    }

    /**
     * Caches the row's views once at inflation; labelOne, labelTwo and labelThree head the day,
     * month and hourly columns in that order.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView address;
        TextView name;
        TextView number;
        TextView ppeNumber;
        TextView dayAlert;
        TextView monthAlert;
        TextView hourAlert;
        View llAlarms;
        View tableHeaderSeparator;
        TextView labelOne, labelTwo, labelThree;

        public Holder(View itemView) {
            super(itemView);
            this.address = Utils.id(itemView, R.id.address);
            this.name = Utils.id(itemView, R.id.name);
            this.number = Utils.id(itemView, R.id.number);

            this.dayAlert = Utils.id(itemView, R.id.day_alert);
            this.monthAlert = Utils.id(itemView, R.id.month_alert);
            this.hourAlert = Utils.id(itemView, R.id.year_alert);
            this.ppeNumber = Utils.id(itemView, R.id.ppe_number);
            this.llAlarms = Utils.id(itemView, R.id.ll_alarms);
            this.tableHeaderSeparator = Utils.id(itemView, R.id.v_table_header_separator);

            this.labelOne = Utils.id(itemView, R.id.label_one);
            this.labelThree = Utils.id(itemView, R.id.label_three);
            this.labelTwo = Utils.id(itemView, R.id.label_two);
        }
    }

    /**
     * Data for one row: the meter point plus the PPE number and address shown with it, which the
     * adapter reads from here rather than from MeterPoint.
     */
    public static class AdapterItem {
        public String ppeNumber;
        public MeterPoint meterPoint;
        public String address;

        public AdapterItem(String ppeNumber, MeterPoint meterPoint, String address) {
            this.ppeNumber = ppeNumber;
            this.meterPoint = meterPoint;
            this.address = address;
        }
    }

    DecimalFormat decimalFormat = new DecimalFormat("0.##");
    Context context;
    /**
     * The empty list is replaced by the constructor's argument.
     */
    List<AdapterItem> meterPoints = new ArrayList<>();
    LayoutInflater layoutInflater;

}
