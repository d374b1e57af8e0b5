/*
 * Hosts the date-range picker: a ViewPager holding pages from DatePickerAdapter and a radio group
 * that selects day, week, month or year. Checking a button moves the pager to page 0 to 3 and
 * turns that button white. Unless the selected energy type is WYTWORZONA_ODDANA, it also saves the
 * checked id in private preferences. On start the saved id, or day by default, is checked again.
 * For WYTWORZONA_ODDANA, year is forced and the other three options are greyed and disabled.
 */
package pl.valsavio.mojlicznik.activity.date;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.Objects;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.BaseActivity;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.adapter.DatePickerAdapter;
import pl.valsavio.mojlicznik.utils.EnergyType;
import pl.valsavio.mojlicznik.utils.Utils;

public class DatePickerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_picker);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.date_picker_title);
        toolbar.setNavigationOnClickListener((v) -> {
            finish();
        });

        ViewPager pager = findViewById(R.id.pager);
        DatePickerAdapter adapter = new DatePickerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(adapter);

        RadioGroup radioGroup = Utils.id(this, R.id.menu);
        radioGroup.setOnCheckedChangeListener(
            getOnCheckedChangeListener(pager));

        // The preferences file is named after this class's canonical name. Key "pos" holds a
        // RadioButton view id, not a page index.
        SharedPreferences pref = getSharedPreferences(DatePickerActivity.class.getCanonicalName(), MODE_PRIVATE);
        int defaultChecked = pref.getInt("pos", R.id.day);

        // Only the yearly view is available for this energy type.
        if (MainActivity.selectedEnergyType == EnergyType.WYTWORZONA_ODDANA) {
            defaultChecked = R.id.year;
        }

        // check() fires the listener set above, so this one call both moves the pager and paints
        // the buttons.
        radioGroup.check(defaultChecked);
        // Greyed after the check, whose listener gives every option the normal colour.
        if (MainActivity.selectedEnergyType == EnergyType.WYTWORZONA_ODDANA) {
            disableAllWithoutYear();
        }
    }

    private void disableAllWithoutYear() {
        disableOption(Utils.id(this, R.id.day));
        disableOption(Utils.id(this, R.id.week));
        disableOption(Utils.id(this, R.id.month));
    }

    /**
     * Grey text, the disabled state and the inactive background together mark the option as
     * unavailable; setEnabled(false) is what blocks taps.
     */
    private void disableOption(RadioButton radioButton) {
        radioButton.setTextColor(ContextCompat.getColor(DatePickerActivity.this, R.color.md_grey_700));

        radioButton.setEnabled(false);
        radioButton.setBackgroundResource(R.drawable.radio_inactive);
    }

    private RadioGroup.OnCheckedChangeListener getOnCheckedChangeListener(ViewPager pager) {
        // All four buttons are reset to the normal colour first, so only the newly checked one
        // ends up white. A checkedId matching none of the four, such as -1 when the group is
        // cleared, leaves the page unchanged with every button normal, and it is still saved
        // below.
        return (RadioGroup group, int checkedId) -> {
            int normalColor = ContextCompat.getColor(DatePickerActivity.this, R.color.textSecondary);

            RadioButton dayButton = Utils.id(this, R.id.day);
            dayButton.setTextColor(normalColor);

            RadioButton weekButton = Utils.id(this, R.id.week);
            weekButton.setTextColor(normalColor);

            RadioButton monthButton = Utils.id(this, R.id.month);
            monthButton.setTextColor(normalColor);

            RadioButton yearButton = Utils.id(this, R.id.year);
            yearButton.setTextColor(normalColor);

            if (checkedId == R.id.day) {
                pager.setCurrentItem(0, true);
                dayButton.setTextColor(Color.WHITE);
            } else if (checkedId == R.id.week) {
                pager.setCurrentItem(1, true);
                weekButton.setTextColor(Color.WHITE);
            } else if (checkedId == R.id.month) {
                monthButton.setTextColor(Color.WHITE);
                pager.setCurrentItem(2, true);
            } else if (checkedId == R.id.year) {
                pager.setCurrentItem(3, true);
                yearButton.setTextColor(Color.WHITE);
            }

            // The year that a year-only energy type forces is not the user's choice to keep.
            if (MainActivity.selectedEnergyType != EnergyType.WYTWORZONA_ODDANA) {
                SharedPreferences pref = getSharedPreferences(DatePickerActivity.class.getCanonicalName(), MODE_PRIVATE);
                // commit() writes synchronously, so the choice is stored before this listener
                // returns.
                pref.edit().putInt("pos", checkedId).commit();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
