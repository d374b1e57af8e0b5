/*
 * Lists the user's meter points and lets the user add, rename, clear the name of, switch
 * notifications for, or delete a meter through REST calls. Each UserData delivered to
 * onEventMainThread is joined into list rows by agreement point code, and a fresh adapter and tap
 * listener are installed. Tapping a row opens an action dialog that hands off to deleteMeterPoint,
 * toggleAlarm or showChangeNameDialog. Successful requests post Events.ReloadUserData so the data
 * can be fetched again, and a failed one shows a toast or is only logged. The "add" menu is
 * inflated only when the host BaseActivity reports that this fragment's page is the current one.
 */
package pl.valsavio.mojlicznik.fragments.account;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.BaseActivity;
import pl.valsavio.mojlicznik.adapter.MyPPEAdapter;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.api.Urls;
import pl.valsavio.mojlicznik.api.model.EmailChange;
import pl.valsavio.mojlicznik.api.model.userdata.AgreementPoint;
import pl.valsavio.mojlicznik.api.model.userdata.AgreementPoint_;
import pl.valsavio.mojlicznik.api.model.userdata.MeterPoint;
import pl.valsavio.mojlicznik.api.model.userdata.Response;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.Events;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.RecyclerItemClickListener;

/**
 * The only instance state is the attached tap listener, and it changes only in onEventMainThread.
 */
public class AccountSettingsPPEFragment extends BaseFragment {

    /** The list's item listener, replaced on each UserData delivery. */
    private RecyclerItemClickListener itemClickListener;

    /**
     * Static and package-private, so it needs only a Context, not this fragment.
     * autoDismiss(false) keeps the dialog open after a failed validation so the field errors stay
     * visible; the positive handler dismisses it itself once a request has been sent.
     */
    static void showAddMeterDialog(final Context context) {
        new MaterialDialog.Builder(context)
                .theme(Theme.LIGHT)
                .title(R.string.dialog_add_ppe_title)
                .customView(R.layout.dialog_add_ppe, true)
                .positiveText(R.string.add_ppe)
                .negativeText(R.string.cancel)
                .autoDismiss(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        final View view = dialog.getCustomView();

                        // Without the custom layout nothing can be read, so the click does nothing
                        // and the dialog stays open.
                        if (view == null) {
                            return;
                        }

                        final EditText ppeNumberView = Utils.id(view, R.id.ppe_number);
                        final EditText ppeUnitCodeView = Utils.id(view, R.id.counter_number);
                        final EditText peselOrNipView = Utils.id(view, R.id.pesel_nip_for_add_ppe);

                        final Editable ppeNumberEditable = ppeNumberView.getText();
                        final Editable ppeUnitCodeEditable = ppeUnitCodeView.getText();
                        final Editable peselOrNipEditable = peselOrNipView.getText();

                        boolean cancel = false;

                        // Clears the errors from any earlier attempt so that only the problems in
                        // the current input are marked.
                        ppeNumberView.setError(null);
                        ppeUnitCodeView.setError(null);
                        peselOrNipView.setError(null);

                        if (StringUtils.isEmpty(ppeNumberEditable)) {
                            ppeNumberView.setError(context.getString(R.string.enter_value_error));
                            cancel = true;
                        }

                        if (StringUtils.isEmpty(ppeUnitCodeEditable)) {
                            ppeUnitCodeView.setError(context.getString(R.string.enter_value_error));
                            cancel = true;
                        }

                        if (StringUtils.isEmpty(peselOrNipEditable)) {
                            peselOrNipView.setError(context.getString(R.string.enter_value_error));
                            cancel = true;
                        }

                        // Runs after the empty check and so replaces its message: an empty field
                        // also has length 0 and gets the invalid-length error. Only 10 or 11
                        // characters pass. For example, 9 characters gives the error, and 11 does
                        // not.
                        if (StringUtils.length(peselOrNipEditable) < 10 || StringUtils.length(peselOrNipEditable) > 11) {
                            peselOrNipView.setError(context.getString(R.string.error_invalid_pesel_nip));
                            cancel = true;
                        }

                        // The request is sent only if all three fields passed. Each failing field
                        // has already been marked, so the user sees every problem at once.
                        if (!cancel) {
                            final RequestParams params = new RequestParams();
                            // The parameter keys are the names the METER_ADD endpoint receives,
                            // and the unit code field is sent as "dev".
                            params.put("agreementPointCode", ppeNumberView.getText());
                            params.put("dev", ppeUnitCodeView.getText());
                            params.put("peselNip", peselOrNipView.getText());

                            ValsavioRestClient.post(context, Urls.METER_ADD, params, new TextHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                    Log.d("MeterAdd", "onSuccess() called with: statusCode = [" + statusCode + "], headers = [" + headers + "], responseString = [" + responseString + "]");
                                    // Only the error and warning fields of the parsed reply are
                                    // read. An empty pair means success.
                                    final EmailChange emailChange = ValsavioRestClient.getGson().fromJson(responseString, EmailChange.class);

                                    if (StringUtils.isEmpty(emailChange.error) && StringUtils.isEmpty(emailChange.warning)) {
                                        Utils.showToast(context, context.getString(R.string.meter_add_message), 3);
                                        BusProvider.get().post(new Events.ReloadUserData(false));
                                    } else {
                                        // When both are present the error is shown and the warning
                                        // is dropped.
                                        final String message = StringUtils.isEmpty(emailChange.error) ? emailChange.warning : emailChange.error;
                                        Utils.showToast(context, message, 6);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString,Throwable throwable) {
                                    // Any HTTP failure or transport failure ends in the same
                                    // generic toast, whatever the status code.
                                    throwable.printStackTrace();
                                    Log.d("MeterAdd", "onFailure() called with: statusCode = [" + statusCode + "], headers = [" + headers + "], responseString = [" + responseString + "], throwable = [" + throwable + "]");
                                    Utils.showToast(context, context.getString(R.string.unknown_error), 6);
                                }
                            });

                            // Dismissed as soon as the request is queued, so the result arrives
                            // only as a toast through the captured context.
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_ppe, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() == null){
            return;
        }
        // Forces the menu to be rebuilt on resume so that onCreateOptionsMenu can decide again
        // whether this page's menu should show.
        getActivity().supportInvalidateOptionsMenu();
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        isVisible();
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).currentItem();
            ((BaseActivity) getActivity()).pages();

            // && binds tighter than ||, so the menu is used when the current item is 3, or when
            // pages is 3 and the current item is 2, or when pages is 2 and the current item is 1.
            // For example, pages()==2 with currentItem()==1 inflates it, and pages()==3 with
            // currentItem()==1 does not.
            if (isVisible() && (
                    ((BaseActivity) getActivity()).currentItem() == 3 ||
                            ((BaseActivity) getActivity()).pages() == 3 && ((BaseActivity) getActivity()).currentItem() == 2 ||
                            ((BaseActivity) getActivity()).pages() == 2 && ((BaseActivity) getActivity()).currentItem() == 1)
                    ) {
                // Clears whatever items were already inflated so that only the PPE menu remains.
                menu.clear();
                inflater.inflate(R.menu.menu_ppe, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int id = menuItem.getItemId();

        switch (id) {
            case R.id.add_ppe: {
                // Returning true afterwards marks the item as handled so it is not passed on.
                // Other ids go to the superclass.
                showAddMeterDialog(getActivity());
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reads the view produced by onCreateView. The null guard leaves the list unconfigured if
        // there is none.
        final View v = getView();

        if (v == null) {
            return;
        }

        final RecyclerView recyclerView = Utils.id(v, R.id.list);

        // Change animations are turned off so that replacing rows on each data delivery does not
        // cross-fade them.
        recyclerView.setHasFixedSize(true);
        final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // A vertical, non-reversed list. The adapter is set later, when data arrives.
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onEventMainThread(final UserData userData) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                final Response response = userData.response;

                final List<MyPPEAdapter.AdapterItem> items = new ArrayList<>();

                // Nested join: for each agreement point, every meter point whose own agreement
                // list contains that code adds one row. A meter linked to two agreement points
                // therefore shows up twice. For example, A→{M1,M2} and B→{M1} give the rows
                // (A,M1), (A,M2), (B,M1) in that order.
                for (final AgreementPoint agreementPoint : userData.response.agreementPoints) {
                    final String agreementPointCode = agreementPoint.code;
                    final String agreementPointAddress = agreementPoint.address;
                    for (final MeterPoint meterPoint : response.meterPoints) {
                        for (final AgreementPoint_ meterPointAgreement : meterPoint.agreementPoints) {
                            if (StringUtils.equals(agreementPointCode, meterPointAgreement.code)) {
                                items.add(new MyPPEAdapter.AdapterItem(agreementPointCode, meterPoint, agreementPointAddress));
                            }
                        }
                    }
                }

                // The rows are built before the view and activity checks. If either is gone, this
                // delivery is simply dropped.
                final View v = getView();

                if (v == null) {
                    return;
                }

                final RecyclerView recyclerView = Utils.id(v, R.id.list);
                final FragmentActivity activity = getActivity();

                if (activity == null) {
                    return;
                }

                // A new adapter on every delivery replaces the whole list instead of updating the
                // old one.
                recyclerView.setAdapter(new MyPPEAdapter(activity, items));

                // The previous listener is removed before the new one is added. Without this, each
                // delivery would add another listener and a single tap would open several dialogs.
                recyclerView.removeOnItemTouchListener(itemClickListener);
                recyclerView.addOnItemTouchListener(itemClickListener = new RecyclerItemClickListener(activity, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The position indexes the same items list given to the adapter installed
                        // above, so the row and the data match.
                        final MyPPEAdapter.AdapterItem selectedItem = items.get(position);

                        new MaterialDialog.Builder(activity)
                                .title("Wybierz akcję")
                                .theme(Theme.LIGHT)
                                .items("Zmień nazwę","Usuń nazwę",
                                        selectedItem.meterPoint.alarmsEnabled ? "Wyłącz powiadomienia" : "Włącz powiadomienia",
                                        "Usuń licznik")
                                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        // which is the index into the four labels above, in the
                                        // same order: 0 rename, 1 clear name, 2 notifications, 3
                                        // delete.
                                        switch (which) {
                                            case 0: {
                                                showChangeNameDialog(selectedItem,false);
                                            }
                                            break;
                                            case 1: {
                                                showChangeNameDialog(selectedItem,true);
                                            }
                                            break;
                                            case 2: {
                                                toggleAlarm(selectedItem);
                                            }
                                            break;
                                            case 3: {
                                                deleteMeterPoint(selectedItem);
                                            }
                                            break;
                                        }

                                        // The dialog closes after any choice, including an index
                                        // the switch does not handle.
                                        dialog.dismiss();
                                        return true;
                                    }
                                })
                                .show();
                    }
                }));
            }
        });
    }

    /**
     * Asks for confirmation first. The request parameters are built up front and captured by the
     * positive handler.
     */
    private void deleteMeterPoint(final MyPPEAdapter.AdapterItem adapterItem) {
        final RequestParams params = new RequestParams();
        params.put("meterPoint", adapterItem.meterPoint.id);

        if (getActivity() == null) {
            return;
        }

        new MaterialDialog.Builder(getActivity())
                .title("Czy na pewno chcesz usunąć licznik?")
                .autoDismiss(false)
                .theme(Theme.LIGHT)
                .positiveText("Tak")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The delete is sent as a GET with the meter id as a query parameter.
                        ValsavioRestClient.get(getActivity(), Urls.METER_DELETE, params, new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                final EmailChange emailChange = ValsavioRestClient.getGson().fromJson(responseString, EmailChange.class);
                                // The reload is posted whatever the reply says, even when it
                                // carries an error or a warning.
                                BusProvider.get().post(new Events.ReloadUserData(false));

                                if (StringUtils.isEmpty(emailChange.error) && StringUtils.isEmpty(emailChange.warning)) {
                                    Utils.showToast(getActivity(), getString(R.string.delete_meter_message), 3);
                                } else {
                                    final String message = StringUtils.isEmpty(emailChange.error) ? emailChange.warning : emailChange.error;
                                    Utils.showToast(getActivity(), message, 6);
                                }

                                // Dismissed only when a reply arrives. On failure the confirmation
                                // stays open after the toast, so the user can try again or cancel.
                                dialog.dismiss();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Utils.showToast(getActivity(), getString(R.string.unknown_error), 6);
                            }
                        });
                    }
                })
                .negativeText("Anuluj")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Asks the server to flip this meter's notifications. The value sent is the negation of the
     * current flag, so alarmsEnabled=true sends enable=false. No toast is shown either way.
     */
    private void toggleAlarm(final MyPPEAdapter.AdapterItem adapterItem) {
        final RequestParams params = new RequestParams();

        try {
            params.put("meterPoint", adapterItem.meterPoint.id);
            params.put("enable", Boolean.valueOf(!adapterItem.meterPoint.alarmsEnabled));

        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The request body is built from this JSON object. A failed put is printed, and the
        // request is still sent with whatever keys were set.
        final JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("meterPoint", adapterItem.meterPoint.id);
            jsonParams.put("enable", !adapterItem.meterPoint.alarmsEnabled);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // This post overload takes the handler first and the JSON body last.
        ValsavioRestClient.post(getActivity(), Urls.ALARM_TOGGLE, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e("Response", "responseString " + responseString);
                throwable.printStackTrace();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.e("Response", "responseString " + responseString);
                // On success the data is reloaded, so the menu label can show the new state once
                // the rows are rebuilt.
                BusProvider.get().post(new Events.ReloadUserData(false));
            }
        },jsonParams);
    }

    /**
     * nameDelete=true clears the name at once by sending an empty string, with no dialog. false
     * prompts for a new name. Both send to METER_CHANGE_NAME, reload on success and show a toast
     * only for an error or warning in the reply.
     */
    private void showChangeNameDialog(final MyPPEAdapter.AdapterItem adapterItem, boolean nameDelete) {

        if (nameDelete) {
            final RequestParams params = new RequestParams();
            params.put("meterPoint", adapterItem.meterPoint.id);
            params.put("name", "");
            ValsavioRestClient.post(getActivity(), Urls.METER_CHANGE_NAME, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    throwable.printStackTrace();
                    Log.e("Response", "responseString " + responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    final EmailChange emailChange = ValsavioRestClient.getGson().fromJson(responseString, EmailChange.class);
                    Log.e("Response", "responseString " + responseString);
                    BusProvider.get().post(new Events.ReloadUserData(false));

                    // A silent success: a toast appears only when the reply has an error or a
                    // warning, with the error shown first.
                    if (!StringUtils.isEmpty(emailChange.error) || !StringUtils.isEmpty(emailChange.warning)) {
                        Utils.showToast(getActivity(), StringUtils.isEmpty(emailChange.error) ? emailChange.warning : emailChange.error, 6);
                    }
                }
            });
        } else {
            // The activity check applies only to the dialog branch, which needs a context to
            // build.
            if (getActivity() == null) {
                return;
            }

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.change_ppe_name_title)
                    .content(getString(R.string.enter_new_ppe_name, adapterItem.meterPoint.name))
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(getString(R.string.hint_new_ppe_name), null, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        }
                    })
                    .theme(Theme.LIGHT)
                    .autoDismiss(false)
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.change_ppe_name_title)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            final EditText inputEditText = dialog.getInputEditText();

                            if (inputEditText == null) {
                                return;
                            }

                            final String newPPEName = inputEditText.getText().toString();

                            final RequestParams params = new RequestParams();
                            params.put("meterPoint", adapterItem.meterPoint.id);
                            // Trimmed before sending: "  Home " becomes "Home", and input of only
                            // spaces becomes "", which clears the name just as the nameDelete
                            // branch does.
                            params.put("name", StringUtils.trimToEmpty(newPPEName));

                            ValsavioRestClient.post(getActivity(), Urls.METER_CHANGE_NAME, params, new TextHttpResponseHandler() {
                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    throwable.printStackTrace();
                                    Log.e("Response", "responseString " + responseString);
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                    final EmailChange emailChange = ValsavioRestClient.getGson().fromJson(responseString, EmailChange.class);
                                    Log.e("Response", "responseString " + responseString);
                                    BusProvider.get().post(new Events.ReloadUserData(false));

                                    if (!StringUtils.isEmpty(emailChange.error) || !StringUtils.isEmpty(emailChange.warning)) {
                                        Utils.showToast(getActivity(), StringUtils.isEmpty(emailChange.error) ? emailChange.warning : emailChange.error, 6);
                                    }
                                }
                            });

                            // Dismissed right after the request is queued, unlike
                            // deleteMeterPoint, which waits for the reply.
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
