/*
 * Shows the day page of the date picker: a main date and an optional comparison date, read from
 * and written to static fields in Utils. Tapping either date row opens a Material date picker
 * dialog, and onDateSet uses the row remembered in lastView to decide which Utils fields and which
 * label to update. A switch shows or hides the comparison row and keeps its state in private
 * preferences. The confirm button marks the date as changed, records the comparison flag and the
 * DAY type in Utils, and finishes the host activity.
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

public class DayPickerFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener{

    /**
     * The row (date or date_comparision) whose tap opened the dialog. onDateSet dereferences it,
     * so it is only valid after showDatePicker has run.
     */
    View lastView;
    /**
     * Becomes true after any pick on either row. Until then, the confirm button writes the main
     * date captured at view creation back into Utils.
     */
    boolean datePicked = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_date_picker_day, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Captured once when the view is built; this is what the confirm button writes back if
        // nothing was picked.
        final DateTime dayDate = Utils.day(Utils.dayOfMonth, Utils.monthOfYear, Utils.year);
        DateTime compDayDate = Utils.day(Utils.compDayOfMonth, Utils.compMonthOfYear, Utils.compYear);
        TextView dayTextView = Utils.id(view, R.id.day);
        dayTextView.setText(dayDate.toString(Utils.dateFormat));

        TextView compDayTextView = Utils.id(view, R.id.comp_day);
        compDayTextView.setText(compDayDate.toString(Utils.dateFormat));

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
                
                // The preferences are named after this class, apart from MonthPickerFragment's, so
                // each page keeps its own comparison-switch state under key "pos".
                SharedPreferences pref = activity.getSharedPreferences(DayPickerFragment.class.getCanonicalName(), Context.MODE_PRIVATE);
                pref.edit().putBoolean("pos", checked).commit();
            }
        });

        // Restores the switch from the saved state, which is false when nothing has been saved;
        // this step is skipped when the fragment has no activity.
        if(getActivity() != null) {
            SharedPreferences pref = getActivity().getSharedPreferences(DayPickerFragment.class.getCanonicalName(), Context.MODE_PRIVATE);
            addComparision.setChecked(pref.getBoolean("pos", false));
        }

        Utils.id(view, R.id.turn_on_alerts).setOnClickListener(new OnSingleClickListener() {
            @Override public void onSingleClick(View v) {
                Utils.dateChanged = true;
                // Without a pick, the main fields are set to the year, month and day of dayDate,
                // the value Utils.day built from them at view creation.
                if (!datePicked) {
                    Utils.year = dayDate.getYear();
                    Utils.monthOfYear = dayDate.getMonthOfYear();
                    Utils.dayOfMonth = dayDate.getDayOfMonth();
                }
                Utils.comparisonDateChecked = addComparision.isChecked();
                // The choice is handed over only through these static fields; finish() sets no
                // activity result.
                Utils.DATE_TYPE = "DAY";
                FragmentActivity activity = getActivity();
                if(activity == null) return;
                activity.finish();
            }
        });
    }

    /**
     * Both rows open a dialog seeded with the main date, never the comparison date. Months are
     * passed zero-based, so 7 (July) goes in as 6.
     */
    private void showDatePicker(View v) {
        lastView = v;
        DateTime selectedDate = Utils.day(Utils.dayOfMonth, Utils.monthOfYear, Utils.year);
        DatePickerDialog dpd = DatePickerDialog.newInstance(DayPickerFragment.this,
                selectedDate.getYear(), selectedDate.getMonthOfYear() - 1, selectedDate.getDayOfMonth());

        dpd.show(getChildFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        datePicked = true;
        // The picker reports zero-based months.
        monthOfYear += 1;
        TextView dayTextView = Utils.id(lastView, R.id.day);
        TextView compDayTextView = Utils.id(lastView, R.id.comp_day);

        // Only the two row ids are handled. The labels are looked up inside lastView, so each
        // branch writes the label that belongs to the tapped row.
        if (lastView.getId() == R.id.date) {
            Utils.year = year;
            Utils.monthOfYear = monthOfYear;
            Utils.dayOfMonth = dayOfMonth;
            dayTextView.setText(Utils.day(dayOfMonth, monthOfYear, year).toString(Utils.dateFormat));
        } else if (lastView.getId() == R.id.date_comparision) {
            Utils.compYear = year;
            Utils.compMonthOfYear = monthOfYear;
            Utils.compDayOfMonth = dayOfMonth;
            compDayTextView.setText(Utils.day(Utils.compDayOfMonth, Utils.compMonthOfYear, Utils.compYear).toString(Utils.dateFormat));
        }
    }
}
