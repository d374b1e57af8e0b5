/*
 * Lets the user choose a week, and optionally a comparison week, and passes the choice to the rest
 * of the app through static fields on Utils. onViewCreated labels both rows from those fields,
 * sends clicks on either row to showDatePicker, and restores and saves the comparison switch. Each
 * pick returns through onDateSet, which checks lastView to see which row opened the dialog and
 * updates that row's Utils fields. The confirm button sets Utils.dateChanged,
 * comparisonDateChecked and DATE_TYPE "WEEK", then finishes the host activity.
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
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.OnSingleClickListener;

public class WeekPickerFragment extends BaseFragment
                                implements DatePickerDialog.OnDateSetListener {

    /**
     * Row whose click opened the latest dialog. It is null until a row is clicked, and onDateSet
     * dereferences it.
     */
    private View lastView;
    private final DateTimeFormatter weekFormatter = DateTimeFormat.forPattern(Utils.dateFormat);
    /**
     * Set to true by a pick from either row. After that, the confirm button no longer writes
     * weekStart back into Utils.
     */
    private boolean datePicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_date_picker_week, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Both week starts are computed once, from the Utils values at view creation. The confirm
        // button reuses weekStart.
        final DateTime weekStart = Utils.week(Utils.dayOfMonth, Utils.monthOfYear, Utils.year);
        final DateTime compWeekStart = Utils.week(Utils.compDayOfMonth, Utils.compMonthOfYear, Utils.compYear);
        // Like the labels set after picking, the initial label ends six days later, e.g.
        // 01.03.2021 - 07.03.2021.
        final DateTime weekEnd = weekStart.plusWeeks(1).minusDays(1);
        ((TextView)Utils.id(view, R.id.day)).setText(weekStart.toString(weekFormatter) + " - " + weekEnd.toString(weekFormatter));
        ((TextView)Utils.id(view, R.id.comp_day)).setText(compWeekStart.toString(weekFormatter) + " - " + compWeekStart.plusWeeks(1).minusDays(1).toString(weekFormatter));
        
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
                // Saved in a preferences file named after this class, under "pos". commit writes
                // it synchronously.
                getActivity().getSharedPreferences(WeekPickerFragment.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putBoolean("pos", checked).commit();
            }
        });
        // With no attached activity the method stops here, so the switch is not restored and the
        // confirm button gets no listener.
        if (getActivity() == null) { return; }
        addComparision.setChecked(getActivity().getSharedPreferences(WeekPickerFragment.class.getCanonicalName(), Context.MODE_PRIVATE).getBoolean("pos", false));

        Utils.id(view, R.id.turn_on_alerts).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Utils.dateChanged = true;
                // The main date fields are replaced with weekStart only when nothing was picked,
                // since a pick already wrote them in onDateSet. The comparison fields are left as
                // they are.
                if (!datePicked) {
                    Utils.year = weekStart.getYear();
                    Utils.monthOfYear = weekStart.getMonthOfYear();
                    Utils.dayOfMonth = weekStart.getDayOfMonth();
                }
                Utils.comparisonDateChecked = addComparision.isChecked();
                Utils.DATE_TYPE = "WEEK";
                if (getActivity() == null) { return; }
                getActivity().finish();
            }
        });
    }

    private void showDatePicker(View view) {
        lastView = view;
        // Both rows open the dialog at the main week, including the comparison row.
        DateTime time = Utils.week(Utils.dayOfMonth, Utils.monthOfYear, Utils.year);
        // The dialog is given a zero-based month; onDateSet adds the one back.
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, time.getYear(), time.getMonthOfYear() - 1, time.getDayOfMonth());
        dpd.showYearPickerFirst(true);
        dpd.show(getChildFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // For example, March arrives as 2 and becomes 3 for Joda and Utils.
        monthOfYear++;
        datePicked = true;
        // Built from now, so the current time of day is kept. The label starts on the picked day
        // itself and is not passed through Utils.week.
        DateTime time = DateTime.now().withYear(year).withMonthOfYear(monthOfYear).withDayOfMonth(dayOfMonth);
        final DateTime weekEnd = time.plusWeeks(1).minusDays(1);

        TextView dayTextView = Utils.id(lastView, R.id.day);
        TextView compDayTextView = Utils.id(lastView, R.id.comp_day);
        // A row with neither id changes nothing. Only the view looked up for the matching branch
        // is used.
        if (lastView.getId() == R.id.date) {
            Utils.year = year;
            Utils.monthOfYear = monthOfYear;
            Utils.dayOfMonth = dayOfMonth;
            dayTextView.setText(time.toString(weekFormatter) + " - " + weekEnd.toString(weekFormatter));
        } else if (lastView.getId() == R.id.date_comparision) {
            Utils.compYear = year;
            Utils.compMonthOfYear = monthOfYear;
            Utils.compDayOfMonth = dayOfMonth;
            compDayTextView.setText(time.toString(weekFormatter) + " - " + weekEnd.toString(weekFormatter));
        }
    }
}
