package pl.valsavio.mojlicznik.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.fragments.BaseFragment;

/**
 * Phone account tab: the PPE settings and the account settings fragments one above the other,
 * in the same containers as the tablet layout.
 */
public class AccountFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses replace rather than add so a view recreated after a configuration change does not
        // stack a second copy of each child.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.my_ppe_fragment, new AccountSettingsPPEFragment())
                .replace(R.id.account_info_fragment, new AccountSettingsFragment())
                .commit();
    }
}
