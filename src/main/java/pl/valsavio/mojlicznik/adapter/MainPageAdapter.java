/*
 * Supplies the four main pages to a ViewPager, in the order counter, usage, simulator, account.
 * The same fragment instances are built once in the constructor and returned by position.
 * getTabView builds each tab's icon view, and imageResId must stay index-aligned with fragments.
 */
package pl.valsavio.mojlicznik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.fragments.account.AccountFragment;
import pl.valsavio.mojlicznik.fragments.account.tablet.AccountFragmentTablet;
import pl.valsavio.mojlicznik.fragments.counter.CounterFragment;
import pl.valsavio.mojlicznik.fragments.counter.tablet.CounterFragmentTablet;
import pl.valsavio.mojlicznik.fragments.simulator.SimulatorFragment;
import pl.valsavio.mojlicznik.fragments.usage.UsageFragment;

public class MainPageAdapter extends FragmentStatePagerAdapter {

    public List<Fragment> fragments;
    Context context;
    boolean landscape;

    public MainPageAdapter(Context context, FragmentManager fm, boolean landscape) {
        super(fm);
        // Icon order matches the fragment order added below: counter, usage, simulator, account.
        imageResId = new ArrayList<Integer>(Arrays.asList(R.drawable.counter_tab_icon, R.drawable.usage_tab_icon, R.drawable.simulator_tab_icon, R.drawable.account_tab_icon));
        fragments = new ArrayList<Fragment>();
        this.context = context;
        this.landscape = landscape;
        // Landscape swaps in tablet variants for the counter and account pages only. Usage and
        // simulator are the same in both modes.
        if (landscape) {
            fragments.add(new CounterFragmentTablet());
            fragments.add(new UsageFragment());
            fragments.add(new SimulatorFragment());
            fragments.add(new AccountFragmentTablet());
        } else {
            fragments.add(new CounterFragment());
            fragments.add(new UsageFragment());
            fragments.add(new SimulatorFragment());
            fragments.add(new AccountFragment());
        }

    }

    @Override
    public Fragment getItem(int position) {
        // Returns the prebuilt instance rather than a new one. A position of 4 or more throws
        // IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public List<Integer> imageResId;

    public View getTabView(int position) {
        // Inflated with no parent, so the tab_view root gets no layout params from a container. A
        // position past the icon list throws.
        View v = LayoutInflater.from(context).inflate(R.layout.tab_view, null);
        ImageView imageView = v.findViewById(R.id.icon);
        imageView.setImageResource(imageResId.get(position));
        return v;
    }

}
