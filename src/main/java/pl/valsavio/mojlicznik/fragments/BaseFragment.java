package pl.valsavio.mojlicznik.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.Events;

/**
 * Base of the app's fragments. It is on the bus while its view exists: UserData and ChartData are
 * posted sticky, so a page created after the posts still gets the last ones when registering. The
 * public handlers below give every subclass the onEvent method EventBus requires.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sticky events are delivered right here, so the handlers can use the view at once.
        BusProvider.safeRegisterSticky(this);
    }

    /**
     * Subclasses call super first and unbind their views after it, so no event reaches a handler
     * once its bound views are gone.
     */
    @Override
    public void onDestroyView() {
        BusProvider.safeUnregister(this);
        super.onDestroyView();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(UserData userData) {
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ChartData chartData) {
    }

    /**
     * Chart pages override this to show their chart progress; a chart reload means nothing to the
     * other pages.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Events.ShowProgress event) {
    }

    /**
     * Looks up R.id.progress in this fragment's own view, not in the activity's layout.
     */
    public void showProgress() {
        setVisibility(R.id.progress, View.VISIBLE);
    }

    public void hideProgress() {
        setVisibility(R.id.progress, View.GONE);
    }

    public void showChartProgress() {
        setVisibility(R.id.progress_chart, View.VISIBLE);
    }

    public void hideChartProgress() {
        setVisibility(R.id.progress_chart, View.GONE);
    }

    /**
     * Does nothing when the view is gone or its layout has no view with this id.
     */
    private void setVisibility(int viewId, int visibility) {
        // Null before onCreateView and after onDestroyView, for example when a reply arrives after
        // the page is gone.
        View root = getView();
        if (root == null) {
            return;
        }
        View progress = root.findViewById(viewId);
        if (progress != null) {
            progress.setVisibility(visibility);
        }
    }
}
