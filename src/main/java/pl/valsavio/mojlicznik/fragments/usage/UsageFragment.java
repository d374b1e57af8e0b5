/*
 * Hosts the usage pages in a ViewPager and switches them through a radio group, keeping the button
 * colours in step with the shown page. The alerts tab is usable only when
 * MainActivity.selectedEnergyType is POBRANA_A_PLUS; this state is applied again on resume and on
 * every ChartData event, and a SelectAlert event jumps to that tab. In landscape a summary
 * fragment is also placed in its own container. UserData events fill the meter point name.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.BaseActivity;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.adapter.UsageAdapter;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.ChangeAlertVisibility;
import pl.valsavio.mojlicznik.utils.EnergyType;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.SelectAlert;
import pl.valsavio.mojlicznik.utils.Utils;

public class UsageFragment extends BaseFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usage, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In landscape the summary is shown beside the pager in the summary_fragment container.
        if (isLandscape()) {
            getChildFragmentManager().beginTransaction().replace(R.id.summary_fragment, new UsageSummaryFragment()).commit();
        }

        final ViewPager viewPager = view.findViewById(R.id.pager);
        final UsageAdapter adapter = new UsageAdapter(getActivity(), getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Keeping up to four pages on each side alive means switching among pages 0 to 3 never
        // destroys them.
        viewPager.setOffscreenPageLimit(4);

        final RadioGroup rg = Utils.id(view, R.id.menu);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                final int defaultColor = ContextCompat.getColor(activity, R.color.md_grey_700);

                final RadioButton chart = Utils.id(view, R.id.chart);
                chart.setTextColor(defaultColor);

                final RadioButton summary = Utils.id(view, R.id.summary);

                // The summary button may be absent from the layout, so it is only coloured when
                // found.
                if (summary != null) {
                    summary.setTextColor(defaultColor);
                }

                final RadioButton markers = Utils.id(view, R.id.markers);
                markers.setTextColor(defaultColor);

                final RadioButton alerts = Utils.id(view, R.id.alerts);

                // The alerts colour is only reset when alerts are enabled; otherwise
                // onEventMainThread(ChangeAlertVisibility) owns its look.
                if (MainActivity.selectedEnergyType == EnergyType.POBRANA_A_PLUS) {
                    alerts.setTextColor(defaultColor);
                }

                if (checkedId == R.id.chart) {
                    viewPager.setCurrentItem(0, true);
                    chart.setTextColor(Color.WHITE);
                } else if (checkedId == R.id.summary) {
                    viewPager.setCurrentItem(1, true);

                    if (summary != null) {
                        summary.setTextColor(Color.WHITE);
                    }
                } else if (checkedId == R.id.markers) {
                    markers.setTextColor(Color.WHITE);
                    viewPager.setCurrentItem(2, true);
                } else if (checkedId == R.id.alerts) {
                    viewPager.setCurrentItem(3, true);
                    alerts.setTextColor(Color.WHITE);
                }
            }
        });

        // The listener is set first so this initial check selects page 0 and colours the chart
        // button.
        rg.check(R.id.chart);
    }

    @SuppressWarnings("ConstantConditions")
    public void onEventMainThread(final SelectAlert alert) {
        if (getView() == null) {
            return;
        }

        RadioGroup rg = Utils.id(getView(), R.id.menu);
        // Checking the button fires the change listener, which moves the pager and recolours the
        // buttons.
        rg.check(R.id.alerts);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the alerts tab state so it matches the energy type selected while the fragment
        // was not resumed.
        onEventMainThread(new ChangeAlertVisibility());
    }

    @SuppressWarnings("ConstantConditions")
    public void onEventMainThread(final ChangeAlertVisibility event) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                Log.e("UsageFragment", "ChangeAlertVisibility");

                if (getView() == null) {
                    return;
                }

                RadioGroup rg = Utils.id(getView(), R.id.menu);
                boolean enabled = MainActivity.selectedEnergyType == EnergyType.POBRANA_A_PLUS;
                BaseActivity activity = (BaseActivity) getActivity();

                if (activity == null) {
                    return;
                }

                // The child at index 2 in landscape and 3 otherwise is the one enabled or disabled
                // here as the alerts button.
                rg.getChildAt(activity.isLandscape() ? 2 : 3).setEnabled(enabled);

                RadioButton alerts = Utils.id(getView(), R.id.alerts);
                alerts.setBackgroundResource(enabled ? R.drawable.radio : R.drawable.radio_inactive);
                // Grey is the default; white is restored below only when alerts are both enabled
                // and checked.
                alerts.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_grey_700));

                if (MainActivity.selectedEnergyType == EnergyType.ODDANA_A_MINUS) {
                    // With A- selected an open alerts tab falls back to the chart tab, which fires
                    // the change listener.
                    if (rg.getCheckedRadioButtonId() == R.id.alerts) {
                        rg.check(R.id.chart);
                    }
                }

                if (enabled) {
                    if (rg.getCheckedRadioButtonId() == R.id.alerts) {
                        alerts.setTextColor(Color.WHITE);
                    }
                }
            }
        });
    }

    /**
     * Reports false while detached from an activity.
     */
    private boolean isLandscape() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return false;
        }

        return activity.isLandscape();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onEventMainThread(final UserData userData) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }

                TextView name = Utils.id(getView(), R.id.counter_name);
                String meterPointName = Utils.getMetricPointName(userData);
                // The meter point name taken from the user data is inserted into the counter_name
                // string.
                name.setText(getString(R.string.counter_name, meterPointName));
            }
        });
    }

    @Override
    public void onEventMainThread(final ChartData chartData) {
        // New chart data may follow an energy type change, so the alerts tab state is applied
        // again.
        onEventMainThread(new ChangeAlertVisibility());
    }
}
