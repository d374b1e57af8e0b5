/*
 * Tablet counter screen that places a ReadingsFragment and an InfoFragment in separate containers
 * of one layout. The children display the data themselves. This parent only hides its progress
 * indicator, whether on creation, on each UserData event, or when it is re-shown after data has
 * arrived.
 */
package pl.valsavio.mojlicznik.fragments.counter.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.fragments.counter.InfoFragment;
import pl.valsavio.mojlicznik.fragments.counter.ReadingsFragment;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.Safety;

/**
 * Parent fragment for {@link ReadingsFragment}
 * and {@link InfoFragment}
 */
public class CounterFragmentTablet extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_counter_tablet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both children are committed in one transaction. Because replace is used, each view
        // creation puts in new instances.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.readings_fragment, new ReadingsFragment())
                .replace(R.id.info_fragment, new InfoFragment())
                .commit();

        // The override below makes this call hide the indicator.
        showProgress();
    }


    /**
     * Ignores the event's content and only hides the indicator.
     */
    @Override
    public void onEventMainThread(final UserData userData) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {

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

        // When the fragment becomes visible and a sticky UserData already exists, the indicator is
        // hidden.
        if (!hidden && BusProvider.get().getStickyEvent(UserData.class) != null) {
            hideProgress();
        }
    }
}
