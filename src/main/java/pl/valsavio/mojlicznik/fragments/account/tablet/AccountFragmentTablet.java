/*
 * Builds the tablet account screen by inflating one layout and placing two child fragments into
 * it, AccountSettingsPPEFragment and AccountSettingsFragment. The progress indicator is suppressed
 * throughout: showProgress only hides it, and UserData events are ignored here.
 */
package pl.valsavio.mojlicznik.fragments.account.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.fragments.account.AccountSettingsFragment;
import pl.valsavio.mojlicznik.fragments.account.AccountSettingsPPEFragment;
import pl.valsavio.mojlicznik.utils.BusProvider;

public class AccountFragmentTablet extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_tablet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both replacements are committed as one transaction. Using replace means a fresh child
        // instance is put into each container every time this view is created.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.my_ppe_fragment, new AccountSettingsPPEFragment())
                .replace(R.id.account_info_fragment, new AccountSettingsFragment())
                .commit();

        // Because showProgress is overridden below, this call ends up hiding the indicator.
        showProgress();
    }

    /**
     * Any call to show progress, from here or from the base class, hides the indicator instead.
     */
    @Override
    public void showProgress() {
        hideProgress();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The indicator is hidden again only once a sticky UserData has been posted.
        if (!hidden && BusProvider.get().getStickyEvent(UserData.class) != null) {
            hideProgress();
        }
    }

    /**
     * Left empty on purpose; only the child fragments show the data.
     */
    @Override
    public void onEventMainThread(UserData userData) {
    }
}
