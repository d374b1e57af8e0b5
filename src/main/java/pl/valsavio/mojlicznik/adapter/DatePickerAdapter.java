/*
 * FragmentPagerAdapter calls getItem only for a position that has no fragment in the
 * FragmentManager yet. Because of that, each call builds a new page and the adapter keeps no
 * references of its own.
 */
package pl.valsavio.mojlicznik.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import pl.valsavio.mojlicznik.activity.date.DatePickerActivity;
import pl.valsavio.mojlicznik.activity.date.DayPickerFragment;
import pl.valsavio.mojlicznik.activity.date.MonthPickerFragment;
import pl.valsavio.mojlicznik.activity.date.WeekPickerFragment;
import pl.valsavio.mojlicznik.activity.date.YearPickerFragment;

/**
 * Pages of the date picker in the order DatePickerActivity's radio buttons select them: day,
 * week, month, year.
 */
public class DatePickerAdapter extends FragmentPagerAdapter {

    public DatePickerAdapter(DatePickerActivity activity, FragmentManager fm) {
        // The pages need nothing from the activity.
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new DayPickerFragment();
            case 1:
                return new WeekPickerFragment();
            case 2:
                return new MonthPickerFragment();
            case 3:
                return new YearPickerFragment();
            default:
                // Reached only when a caller passes a position outside 0 to 3; getCount keeps the
                // pager itself inside that range.
                throw new IllegalArgumentException("No date picker page at " + position);
        }
    }

    @Override
    public int getCount() {
        // Must equal the number of cases in getItem and the number of radio buttons that select
        // the pages.
        return 4;
    }
}
