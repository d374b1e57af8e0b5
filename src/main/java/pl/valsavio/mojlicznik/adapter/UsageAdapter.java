package pl.valsavio.mojlicznik.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import pl.valsavio.mojlicznik.fragments.usage.UsageAlertFragment;
import pl.valsavio.mojlicznik.fragments.usage.UsageChartFragment;
import pl.valsavio.mojlicznik.fragments.usage.UsageMarkersFragment;
import pl.valsavio.mojlicznik.fragments.usage.UsageSummaryFragment;

/**
 * Pages of the usage screen in the order UsageFragment's radio buttons select them: chart,
 * summary, markers, alerts. Landscape keeps all four, the summary page included.
 */
public class UsageAdapter extends FragmentPagerAdapter {

    public UsageAdapter(FragmentActivity activity, FragmentManager fm) {
        // The pages need nothing from the activity.
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new UsageChartFragment();
            case 1:
                return new UsageSummaryFragment();
            case 2:
                return new UsageMarkersFragment();
            case 3:
                return new UsageAlertFragment();
            default:
                // Only 0 to 3 exist, matching getCount; any other position is a caller error.
                throw new IllegalArgumentException("No usage page at " + position);
        }
    }

    @Override
    public int getCount() {
        // Chart, summary, markers and alerts. Change this together with getItem and
        // UsageFragment's radio buttons.
        return 4;
    }
}
