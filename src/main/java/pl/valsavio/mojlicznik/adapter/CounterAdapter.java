package pl.valsavio.mojlicznik.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import pl.valsavio.mojlicznik.fragments.counter.InfoFragment;
import pl.valsavio.mojlicznik.fragments.counter.ReadingsFragment;

/**
 * Pages of the counter screen; the order must match CounterFragment's radio buttons: info, then
 * readings.
 */
public class CounterAdapter extends FragmentPagerAdapter {

    public CounterAdapter(FragmentActivity activity, FragmentManager fm) {
        // The pages need nothing from the activity.
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new InfoFragment();
            case 1:
                return new ReadingsFragment();
            default:
                // Only 0 and 1 exist, matching getCount.
                throw new IllegalArgumentException("No counter page at " + position);
        }
    }

    @Override
    public int getCount() {
        // Change this together with getItem and CounterFragment's radio buttons.
        return 2;
    }
}
