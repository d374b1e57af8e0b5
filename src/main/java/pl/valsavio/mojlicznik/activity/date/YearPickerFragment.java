/*
 * Lets the user choose a year, and optionally a comparison year, and passes it to the rest of the
 * app through static fields on Utils. onViewCreated shows both years, sends clicks on either row
 * to showDatePicker, and restores and saves the comparison switch. onDateSet uses lastView to
 * decide which row's Utils fields to update. The confirm button sets Utils.dateChanged,
 * comparisonDateChecked and DATE_TYPE "YEAR", then finishes the host activity.
 */
package pl.valsavio.mojlicznik.activity.date;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rey.material.widget.Switch;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.joda.time.DateTime;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.OnSingleClickListener;

public class YearPickerFragment extends BaseFragment
                                implements DatePickerDialog.OnDateSetListener {

    /**
     * Row that opened the latest dialog. It stays null until a row is clicked, and onDateSet reads
     * its id.
     */
    View lastView;
    /**
     * True once either row has been picked. It then stops the confirm button from copying yearDate
     * into Utils.
     */
    boolean datePicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_date_picker_year, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Computed once when the view is created. The confirm button later takes its year, month
        // and day.
        final DateTime yearDate = Utils.year(Utils.year);
        final DateTime compYearDate = Utils.year(Utils.compYear);

        TextView yearTextView = Utils.id(view, R.id.day);
        yearTextView.setText(yearDate.getYear() + "");

        TextView compYearTextView = Utils.id(view, R.id.comp_day);
        compYearTextView.setText(compYearDate.getYear() + "");

        yearTextView.setText(yearDate.getYear() + "");
        compYearTextView.setText(compYearDate.getYear() + "");
        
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
                if (getActivity() == null) { return; }
                // Saved under "pos" in a preferences file named after this class, so it is kept
                // apart from the week picker's value.
                getActivity().getSharedPreferences(YearPickerFragment.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putBoolean("pos", checked).commit();
            }
        });
        // Returning here without an activity leaves the switch unrestored and the confirm button
        // without a listener.
        if (getActivity() == null) { return; }
        addComparision.setChecked(getActivity().getSharedPreferences(YearPickerFragment.class.getCanonicalName(), Context.MODE_PRIVATE).getBoolean("pos", false));

        Utils.id(view, R.id.turn_on_alerts).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Utils.dateChanged = true;
                // Only an unpicked state copies yearDate's fields. A pick has already stored the
                // full date in Utils.
                if (!datePicked) {
                    Utils.year = yearDate.getYear();
                    Utils.monthOfYear = yearDate.getMonthOfYear();
                    Utils.dayOfMonth = yearDate.getDayOfMonth();
                }
                Utils.comparisonDateChecked = addComparision.isChecked();
                Utils.DATE_TYPE = "YEAR";
                if (getActivity() == null) { return; }
                getActivity().finish();
            }
        });
    }

    /**
     * The dialog starts at the main year for both rows. It opens on the year list first.
     */
    private void showDatePicker(View view) {
        lastView = view;
        DateTime time = Utils.year(Utils.year);
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, time.getYear(), time.getMonthOfYear() - 1, time.getDayOfMonth());
        dpd.showYearPickerFirst(true);
        dpd.show(getChildFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // The zero-based month from the dialog is made one-based before it is stored. The labels
        // show only the year, but month and day are stored too.
        monthOfYear++;
        datePicked = true;
        TextView yearTextView = Utils.id(lastView, R.id.day);
        TextView compYearTextView = Utils.id(lastView, R.id.comp_day);
        if (lastView.getId() == R.id.date) {
            Utils.year = year;
            Utils.monthOfYear = monthOfYear;
            Utils.dayOfMonth = dayOfMonth;
            yearTextView.setText(year + "");
        } else if (lastView.getId() == R.id.date_comparision) {
            Utils.compYear = year;
            Utils.compMonthOfYear = monthOfYear;
            Utils.compDayOfMonth = dayOfMonth;
            compYearTextView.setText(year + "");
        }
    }
}
