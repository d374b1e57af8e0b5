/*
 * For the meter point at the selected counter index, shows its tariff and the details of each
 * agreement point it links to. Every code listed on the meter is matched against the account's
 * agreement points. Each match becomes one row, holding the code, the dealer name and the type
 * label, and the address of the last match fills the address field. The list and its adapter are
 * rebuilt on every UserData event.
 */
package pl.valsavio.mojlicznik.fragments.counter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.adapter.InfoAdapter;
import pl.valsavio.mojlicznik.api.model.userdata.AgreementPoint;
import pl.valsavio.mojlicznik.api.model.userdata.AgreementPoint_;
import pl.valsavio.mojlicznik.api.model.userdata.MeterPoint;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.ResourceUtils;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.Utils;

/**
 * Fragment with info about the counter. It uses
 * {@link InfoAdapter} instance.
 */
public class InfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_counter_info, container, false);
    }

    @Override
    public void onEventMainThread(final UserData userData) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                // This lookup runs before the view check, so the selected index must be valid for
                // meterPoints even when there is no view.
                MeterPoint meter = userData.response.meterPoints.get(Utils.getSelectedCounter());

                View view = getView();
                if (view == null) {
                    return;
                }

                ((TextView) Utils.id(view, R.id.tariff)).setText(meter.tariff);

                TextView address = Utils.id(view, R.id.ppe_address);

                List<InfoAdapter.InfoItem> infoItems = new ArrayList<>();

                // Collects the codes of the agreement points that the meter references, keeping
                // their order and any duplicates.
                List<String> ppeCodes = new ArrayList<>();
                for (AgreementPoint_ meterAgreement : meter.agreementPoints) {
                    ppeCodes.add(meterAgreement.code);
                }

                // Stays empty when no code matches, which blanks the address field.
                String matchedAddress = "";
                for (AgreementPoint ppe : userData.response.agreementPoints) {
                    for (String code : ppeCodes) {
                        // A match means the account point's code contains the meter code. For
                        // example, meter code "123" matches "PL123". Each matching pair adds a
                        // row, so one code can produce several rows, and the address is
                        // overwritten by each later match.
                        if (StringUtils.contains(ppe.code, code) || StringUtils.equals(code, ppe.code)) {
                            matchedAddress = ppe.address;
                            // A missing dealer gives an empty name rather than a null.
                            infoItems.add(new InfoAdapter.InfoItem(code,
                                    ppe.dealer != null ? ppe.dealer.name : "",
                                    ResourceUtils.getValueFor(getActivity(), ppe.type)));

                        }
                    }
                }
                address.setText(matchedAddress);

                RecyclerView list = Utils.id(view, R.id.list);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setAutoMeasureEnabled(true);
                list.setLayoutManager(layoutManager);

                RecyclerView.ItemAnimator itemAnimator = list.getItemAnimator();
                // Turns off change animations so that rows do not cross-fade when they are
                // updated.
                if (itemAnimator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                }

                // A new adapter replaces the previous one on each event.
                list.setAdapter(new InfoAdapter(infoItems, getActivity()));
            }
        });
    }
}
