/*
 * Shows the month page of the date picker, like the day page but displaying a translated month
 * name and a year for the main and comparison dates. Both dates come from Utils.month over the
 * static month and year fields, and the dialog opens on its year list. The comparison switch
 * toggles the comparison row and saves its state under this class's own preferences. Confirming
 * records the month date, the comparison flag and the MONTH type in Utils, then finishes the host
 * activity.
 */
package pl.valsavio.mojlicznik.activity.date;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.rey.material.widget.Switch;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.joda.time.DateTime;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.OnSingleClickListener;

public class MonthPickerFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener{

    /**
     * The row whose tap opened the dialog; onDateSet reads it to choose between the main and
     * comparison fields.
     */
    View lastView;
    /**
     * Set by a pick on either row. Until then, the confirm button writes monthDate back into the
     * main fields.
     */
    boolean datePicked = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_date_picker_month, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        final DateTime monthDate = Utils.month(Utils.monthOfYear, Utils.year);
        DateTime compMonthDate = Utils.month(Utils.compMonthOfYear, Utils.compYear);
        // In this layout the month label uses the day id, and the comparison month label uses the
        // comp_day id.
        TextView monthTextView = Utils.id(view, R.id.day);
        TextView yearTextView = Utils.id(view, R.id.year);
        // translateMonthName receives the 1-based Joda-Time month, for example 3 for March.
        // Appending "" turns its result into a String.
        monthTextView.setText(Utils.translateMonthName(monthDate.getMonthOfYear()) + "");
        yearTextView.setText(monthDate.getYear() + "");

        TextView compMonthTextView = Utils.id(view, R.id.comp_day);
        TextView compYearTextView = Utils.id(view, R.id.comp_year);
        compMonthTextView.setText(Utils.translateMonthName(compMonthDate.getMonthOfYear()) + "");
        compYearTextView.setText(compMonthDate.getYear() + "");

        Utils.id(view, R.id.date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(v);
            }
        });

        final View dateComparison = Utils.id(view, R.id.date_comparision);
        dateComparison.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(v);
            }
        });

        final Switch addComparision = Utils.id(view, R.id.add_comparision);
        addComparision.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                dateComparison.setVisibility(checked ? View.VISIBLE : View.GONE);
                FragmentActivity activity = getActivity();
                if(activity == null) return;

                SharedPreferences pref = activity.getSharedPreferences(MonthPickerFragment.class.getCanonicalName(), Context.MODE_PRIVATE);
                pref.edit().putBoolean("pos", checked).commit();
            }
        });

        // Without an activity this returns before reading preferences, which also leaves the
        // confirm button below without a click listener.
        if(getActivity() == null) return;

        SharedPreferences pref = getActivity().getSharedPreferences(MonthPickerFragment.class.getCanonicalName(), Context.MODE_PRIVATE);
        addComparision.setChecked(pref.getBoolean("pos", false));

        Utils.id(view, R.id.turn_on_alerts).setOnClickListener(new OnSingleClickListener() {
            @Override public void onSingleClick(View v) {
                Utils.dateChanged = true;
                if (!datePicked) {
                    Utils.year = monthDate.getYear();
                    Utils.monthOfYear = monthDate.getMonthOfYear();
                    // dayOfMonth takes whatever day Utils.month placed in monthDate.
                    Utils.dayOfMonth = monthDate.getDayOfMonth();
                }
                Utils.comparisonDateChecked = addComparision.isChecked();
                Utils.DATE_TYPE = "MONTH";
                FragmentActivity activity = getActivity();
                if(activity == null) return;
                activity.finish();
            }
        });
    }

    /**
     * As on the day page, the dialog is seeded from the main month and year even when the
     * comparison row was tapped. The picker's month is zero-based, so 12 is passed as 11.
     */
    private void showDatePicker(View v) {
        lastView = v;
        DateTime selectedDate = Utils.month(Utils.monthOfYear, Utils.year);

        DatePickerDialog dpd = DatePickerDialog.newInstance(MonthPickerFragment.this,
                selectedDate.getYear(), selectedDate.getMonthOfYear() - 1, selectedDate.getDayOfMonth());
        // Opens on the year list, since this page shows only month and year.
        dpd.showYearPickerFirst(true);
        dpd.show(getChildFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker reports zero-based months.
        monthOfYear += 1;
        datePicked = true;
        TextView monthTextView = Utils.id(lastView, R.id.day);
        TextView yearTextView = Utils.id(lastView, R.id.year);
        TextView compMonthTextView = Utils.id(lastView, R.id.comp_day);
        TextView compYearTextView = Utils.id(lastView, R.id.comp_year);

        // The picked day is stored alongside the month and year, though it is not displayed. The
        // labels are found inside lastView, so only the tapped row changes, and any other row id
        // changes nothing.
        if (lastView.getId() == R.id.date) {
            Utils.year = year;
            Utils.monthOfYear = monthOfYear;
            Utils.dayOfMonth = dayOfMonth;
            monthTextView.setText(Utils.translateMonthName(monthOfYear) + "");
            yearTextView.setText(year + "");
        } else if (lastView.getId() == R.id.date_comparision) {
            Utils.compYear = year;
            Utils.compMonthOfYear = monthOfYear;
            Utils.compDayOfMonth = dayOfMonth;
            compMonthTextView.setText(Utils.translateMonthName(monthOfYear) + "");
            compYearTextView.setText(year + "");
        }
    }
}
