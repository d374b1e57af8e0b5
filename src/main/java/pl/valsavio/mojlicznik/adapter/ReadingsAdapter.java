/*
 * Lists the last measurements of one meter point as content rows, followed by one footer row
 * carrying the meter point's measurement message; there are no header rows. Each content bind
 * formats the reading as a fixed-width number whose digit counts come from the measurement. It
 * then swaps the decimal point for a comma, greys the comma and unit with spans and shows the
 * value in monospace. Footer and content rows share one Holder type.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.userdata.LastMeasurement;
import pl.valsavio.mojlicznik.api.model.userdata.MeterPoint;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.HeaderFooterRecyclerViewAdapter;
import pl.valsavio.mojlicznik.utils.views.ValueBgView;

import timber.log.Timber;

public class ReadingsAdapter extends HeaderFooterRecyclerViewAdapter {

    /**
     * A null measurement list becomes empty, so only the footer shows; lastMeasurementMsg is kept
     * as given.
     */
    public ReadingsAdapter(FragmentActivity context, MeterPoint meterPoint) {
        this.context = context;
        this.lastMeasurements = meterPoint.lastMeasurements;
        this.lastMeasurementMsg = meterPoint.lastMeasurementMsg;
        if (lastMeasurements == null) {
            lastMeasurements = new ArrayList<>();
        }
        layoutInflater = LayoutInflater.from(this.context);
    }

    /**
     * Zero header rows, so the header hooks create and bind nothing.
     */
    @Override protected int getHeaderItemCount() {
        return 0;
    }

    @Override protected RecyclerView.ViewHolder onCreateHeaderItemViewHolder(ViewGroup viewGroup, int viewType) {
        return null;
    }

    @Override protected RecyclerView.ViewHolder onCreateFooterItemViewHolder(ViewGroup viewGroup, int viewType) {
        View view = layoutInflater.inflate(R.layout.list_item_last_measurment_footer, viewGroup, false);
        return new Holder(view);
    }

    @Override protected RecyclerView.ViewHolder onCreateContentItemViewHolder(ViewGroup viewGroup, int viewType) {
        View view = layoutInflater.inflate(R.layout.list_item_last_measurment, viewGroup, false);
        return new Holder(view);
    }

    @Override
    protected void onBindHeaderItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

    }

    @Override
    protected void onBindFooterItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Holder holder = (Holder) viewHolder;
        holder.footerText.setText(lastMeasurementMsg);
    }

    @Override protected void onBindContentItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Holder holder = (Holder) viewHolder;
        // position is used directly as an index into lastMeasurements.
        LastMeasurement item = lastMeasurements.get(position);

        // Null, empty or whitespace-only zone names show the standard_zone string instead.
        boolean isZoneEmpty = StringUtils.isEmpty(StringUtils.trimToEmpty(item.zone));
        Timber.e("odczyta strefa nazwa: "+item.zone + " empty "+isZoneEmpty);
        holder.zone.setText(isZoneEmpty ? context.getString(R.string.standard_zone) : item.zone);

        long precision = item.precision;
        long digitsBefore = item.digitsBeforeSep;
        Timber.e("precision: " + precision + " digitsBefore " + digitsBefore);
        // Builds a DecimalFormat pattern with digitsBefore forced integer digits and precision
        // forced fraction digits. For 5 and 3 the pattern is "00000.000", and 123.4 prints as
        // "00123.400" where the locale separator is '.'.
        StringBuilder formatBuilder = new StringBuilder();


        for (int i = 0; i < digitsBefore; i++) {
            formatBuilder.append("0");
        }
        formatBuilder.append(".");


        for (int i = 0; i < precision; i++) {
            formatBuilder.append("0");
        }
        // With precision 0 one fraction zero is still added, giving "000000.0" for six integer
        // digits, so the pattern always keeps a separator.
        if (precision == 0) {
            formatBuilder.append("0");
        }


        DecimalFormat decimalFormat = new DecimalFormat(formatBuilder.toString());
        String value = decimalFormat.format(item.value);

        // Values over 15 characters lose leading zeros, then, if still too long, trailing zeros.
        // With 10 integer and 6 fraction digits, 1234.5 prints as "0000001234.500000", 17
        // characters, and becomes "1234.500000".
        if (StringUtils.length(value) > 15) {
            value = StringUtils.stripStart(value, "0");
        }

        if (StringUtils.length(value) > 15) {
            value = StringUtils.stripEnd(value, "0");
        }

        // The unit offset is taken before the comma swap, which keeps the length the same. For
        // "00123,400 kWh" the grey unit span runs from 10 to 13.
        int unitStart = (value + " ").length();
        value = StringUtils.replace(value, ".", ",");
        String valueWithUnit = value + " " + item.unit;
        Spannable spannable = new SpannableString(valueWithUnit);
        spannable.setSpan(new ForegroundColorSpan(Color.DKGRAY), unitStart, spannable.toString().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The separator, now a comma, gets the same dark grey as the unit.
        int indexComma = StringUtils.indexOf(value, ",");
        spannable.setSpan(new ForegroundColorSpan(Color.DKGRAY), indexComma, indexComma + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.value.setTypeface(Typeface.MONOSPACE);
        // The background view gets the plain value and unit, while the TextView gets the styled
        // text.
        holder.valueBgView.setTextAndUnit(value, item.unit);
        holder.value.setText(spannable);


        holder.unit.setText(item.unit);
        // item.date is read through Long.valueOf as epoch milliseconds and printed with
        // Utils.hourFormat.
        holder.date.setText(
                new DateTime(Long.valueOf(item.date))
                        .toString(Utils.hourFormat));
    }

    @Override
    protected int getFooterItemCount() {
        // The footer row is always present, even with no readings.
        return 1;
    }

    @Override protected int getContentItemCount() {
        return lastMeasurements.size();
    }

    /**
     * Shared by both row kinds; the footer fills only footerText, a content row every other field.
     */
    static class Holder extends RecyclerView.ViewHolder {
        TextView zone;
        TextView date;
        TextView value;
        TextView unit;
        ValueBgView valueBgView;

        TextView footerText;

        public Holder(View itemView) {
            super(itemView);
            this.zone = Utils.id(itemView, R.id.zone);
            this.date = Utils.id(itemView, R.id.date);
            this.value = Utils.id(itemView, R.id.value);
            this.valueBgView = Utils.id(itemView, R.id.value_bg_view);
            this.unit = Utils.id(itemView, R.id.unit);

            footerText = Utils.id(itemView, R.id.footer_text);
        }
    }

    Context context;
    List<LastMeasurement> lastMeasurements;
    LayoutInflater layoutInflater;
    String lastMeasurementMsg;

}
