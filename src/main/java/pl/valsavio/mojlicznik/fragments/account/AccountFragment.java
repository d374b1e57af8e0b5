package pl.valsavio.mojlicznik.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.fragments.account.tablet.AccountFragmentTablet;

/**
 * Phone account tab: the tablet's account screen with the PPE settings above the account
 * settings, in the same containers.
 */
public class AccountFragment extends AccountFragmentTablet {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the layout differs. AccountFragmentTablet's code fills the same container ids in
        // it.
        return inflater.inflate(R.layout.fragment_account, container, false);
    }
}
