/*
 * Shows a two-page pager, info on page 0 and readings on page 1, driven by a radio-button menu.
 * Picking a button moves the pager and turns that button's text white, while the other button gets
 * the secondary text colour. Each UserData event writes the selected meter point's name into the
 * header and hides the progress indicator.
 */
package pl.valsavio.mojlicznik.fragments.counter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import de.greenrobot.event.EventBus;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.adapter.CounterAdapter;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.ScrollToTop;
import pl.valsavio.mojlicznik.utils.Utils;

/**
 * Parent fragment for {@link ReadingsFragment}
 * and {@link InfoFragment}
 */
public class CounterFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_counter, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The override below makes this call hide the indicator.
        showProgress();

        ViewPager pager = view.findViewById(R.id.pager);
        final FragmentActivity activity = getActivity();

        // Returns before the pager has an adapter and before the menu has a listener, so a
        // detached fragment is left with an empty pager.
        if (activity == null) {
            return;
        }

        pager.setAdapter(new CounterAdapter(activity, getChildFragmentManager()));
        // With only two pages, a limit of 3 keeps both child fragments alive, so both can receive
        // UserData events while off screen.
        pager.setOffscreenPageLimit(3);

        RadioGroup menu = view.findViewById(R.id.menu);
        // The listener first resets both buttons to the secondary colour and then highlights only
        // the checked one, so exactly one button is ever white.
        menu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int color = ContextCompat.getColor(activity, R.color.textSecondary);
                RadioButton info = Utils.id(view, R.id.info);
                info.setTextColor(color);
                RadioButton readings = Utils.id(view, R.id.readings);
                readings.setTextColor(color);

                if (checkedId == R.id.info) {
                    pager.setCurrentItem(0, true);
                    info.setTextColor(Color.WHITE);
                    // Returning to the info page also posts ScrollToTop on the default EventBus.
                    EventBus.getDefault().post(new ScrollToTop());
                } else if (checkedId == R.id.readings) {
                    pager.setCurrentItem(1, true);
                    readings.setTextColor(Color.WHITE);
                }
            }
        });
        // Checking info here fires the listener, which selects page 0 and highlights it on first
        // display.
        menu.check(R.id.info);
    }

    @Override
    public void onEventMainThread(final UserData userData) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                View view = getView();
                // The event can arrive before the view exists or after it is destroyed; in that
                // case nothing is updated.
                if (view == null) {
                    return;
                }

                TextView counterName = Utils.id(view, R.id.counter_name);
                // The name is derived from the whole UserData and put into the counter_name format
                // string.
                String counterNumber = Utils.getMetricPointName(userData);
                counterName.setText(getString(R.string.counter_name, counterNumber));

                hideProgress();
            }
        });
    }

    /**
     * Progress indicator is never shown for this fragment.
     */
    @Override
    public void showProgress() {
        // Any request to show progress hides the indicator instead.
        hideProgress();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the fragment is shown again after UserData has already arrived, the indicator is
        // hidden.
        if (!hidden && BusProvider.get().getStickyEvent(UserData.class) != null) {
            hideProgress();
        }
    }
}
