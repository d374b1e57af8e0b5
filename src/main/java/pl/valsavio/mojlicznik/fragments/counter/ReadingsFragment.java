/*
 * Lists the latest measurements of the meter point at the selected counter index, handling each
 * UserData event. When the measurements are null or empty it hides the list and shows an empty
 * view. Otherwise it shows the list with a new ReadingsAdapter built from the whole meter point.
 */
package pl.valsavio.mojlicznik.fragments.counter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.adapter.ReadingsAdapter;
import pl.valsavio.mojlicznik.api.model.userdata.MeterPoint;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.Utils;

/**
 * Fragment with list of all meter readings.
 */
public class ReadingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_counter_readings, container, false);
    }

    @Override
    public void onEventMainThread(final UserData userData) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                View view = getView();
                if (view == null) {
                    // Returns early when the event arrives while the fragment has no view.
                    return;
                }

                RecyclerView list = Utils.id(view, R.id.list);

                // The selected index must be within meterPoints.
                MeterPoint meterPoint = userData.response.meterPoints.get(Utils.getSelectedCounter());

                // A null list and an empty list are treated the same: the list is removed from
                // layout with GONE and the empty view is shown.
                if (meterPoint.lastMeasurements == null || meterPoint.lastMeasurements.isEmpty()) {
                    list.setVisibility(View.GONE);
                    Utils.id(view, R.id.empty).setVisibility(View.VISIBLE);
                    return;
                }
                // Restores the list's visibility in case an earlier event had hidden it.
                list.setVisibility(View.VISIBLE);
                list.setHasFixedSize(true);
                list.setLayoutManager(new LinearLayoutManager(getActivity(),
                        LinearLayoutManager.VERTICAL, false));

                // Turns off change animations so that rows do not cross-fade when they are
                // updated.
                RecyclerView.ItemAnimator itemAnimator = list.getItemAnimator();
                if (itemAnimator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                }

                new ArrayList<>(new LinkedHashSet<>(meterPoint.lastMeasurements));

                // The adapter receives the entire meter point and reads the measurements from it.
                list.setAdapter(new ReadingsAdapter(getActivity(), meterPoint));

                // The empty view is made INVISIBLE rather than GONE, so it still takes up layout
                // space.
                Utils.id(view, R.id.empty).setVisibility(View.INVISIBLE);
            }
        });
    }
}
