/*
 * Runs the account registration screen: it binds the form fields, shows the app version, styles
 * the regulations label and keeps live length counters under three account-number fields. Pressing
 * register disables the button, checks the fields locally and marks failures with field errors. A
 * form that passes goes to onValidationSucceeded, which posts the data to the register endpoint
 * and re-enables the button when the reply or failure arrives. A success reply shows a toast and
 * closes the screen; other replies show their response, error and warning texts. Separate handlers
 * fetch and show the terms of service and open the questions page.
 */
package pl.valsavio.mojlicznik.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.rey.material.widget.Switch;

import cz.msebera.android.httpclient.Header;

import org.apache.commons.lang3.StringUtils;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.api.Urls;
import pl.valsavio.mojlicznik.api.model.EmailChange;
import pl.valsavio.mojlicznik.api.model.TermsOfServiceResponse;
import pl.valsavio.mojlicznik.utils.TextWatcherAdapter;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.OnSingleClickListener;

public class RegisterActivity extends BaseActivity {

    EditText email;
    EditText emailRepeat;
    EditText password;
    EditText passwordRepeat;
    EditText counterNumber;
    EditText ppeNumber;
    EditText peselNip;
    Switch acceptRegulations;
    TextView regulationsLabel;

    /**
     * Caption views showing "current/max" length for the three counted fields, updated by the
     * watchers that setCounters adds.
     */
    TextView counterNumberCounter;
    TextView ppeNumberCounter;
    TextView peselNipCounter;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        acceptRegulations = findViewById(R.id.accept_regulations);
        regulationsLabel = findViewById(R.id.regulations_label);
        email = findViewById(R.id.email);
        emailRepeat = findViewById(R.id.email_repeat);
        password = findViewById(R.id.password);
        passwordRepeat = findViewById(R.id.password_repeat);
        counterNumber = findViewById(R.id.counter_number);
        counterNumberCounter = findViewById(R.id.counter_number_counter);
        ppeNumber = findViewById(R.id.ppe_number);
        ppeNumberCounter = findViewById(R.id.ppe_number_counter);
        peselNip = findViewById(R.id.pesel_nip);
        peselNipCounter = findViewById(R.id.pesel_nip_counter);

        Utils.id(this, R.id.close).setOnClickListener(view -> {
            finish();
        });

        TextView subtitle = findViewById(R.id.subtitle);
        try {
            // A NameNotFoundException is only logged, so the subtitle keeps whatever text the
            // layout gave it.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            subtitle.setText(getString(R.string.app_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // register receives the button itself, so it can disable it until validation fails or the
        // network call ends.
        Utils.id(this, R.id.register_button).setOnClickListener(new OnSingleClickListener() {
            @Override public void onSingleClick(View v) {
                register(v);
            }
        });

        // Underline and bold the last word of the regulations label.
        CharSequence regulationsText = regulationsLabel.getText();
        Spannable coloredText = new SpannableString(regulationsText);
        // lastOrdinalIndexOf finds the last space, and adding 1 starts the span at the last word.
        // For "Accept the terms" the last space is at 10, so the span covers 11 to 16, which is
        // "terms". With no space it returns -1, so the span starts at 0 and covers the whole
        // label.
        coloredText.setSpan(new UnderlineSpan(),
                StringUtils.lastOrdinalIndexOf(coloredText, " ", 1) + 1,
                regulationsText.length(), 0);

        // Uses the same start as the underline; the first span did not change the characters, so
        // the index is the same.
        coloredText.setSpan(new StyleSpan(Typeface.BOLD),
                StringUtils.lastOrdinalIndexOf(coloredText, " ", 1) + 1,
                regulationsText.length(), 0);

        regulationsLabel.setText(coloredText);
        acceptRegulations.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
            }
        });

        setCounters();
    }

    /**
     * Adds one watcher per counted field; the caption reports the limit but does not enforce it.
     */
    private void setCounters() {
        peselNip.addTextChangedListener(new TextWatcherAdapter(){
            @Override
            public void afterTextChanged(Editable editable) {
                int currentLength = peselNip.getText().toString().length();
                // The maximum comes from an integer resource read on every change, so typing 7
                // characters against a limit of 11 gives "7/11".
                int maxLength = getResources().getInteger(R.integer.max_length_pesel_nip_number);
                String caption = String.format("%s/%s", currentLength, maxLength);
                peselNipCounter.setText(caption);
            }
        });
        ppeNumber.addTextChangedListener(new TextWatcherAdapter(){
            @Override
            public void afterTextChanged(Editable editable) {
                int currentLength = ppeNumber.getText().toString().length();
                int maxLength = getResources().getInteger(R.integer.max_length_ppe_number);
                String caption = String.format("%s/%s", currentLength, maxLength);
                ppeNumberCounter.setText(caption);
            }
        });
        counterNumber.addTextChangedListener(new TextWatcherAdapter(){
            @Override
            public void afterTextChanged(Editable editable) {
                int currentLength = counterNumber.getText().toString().length();
                int maxLength = getResources().getInteger(R.integer.max_length_meter_number);
                String caption = String.format("%s/%s", currentLength, maxLength);
                counterNumberCounter.setText(caption);
            }
        });

        // Runs after the watchers are added, because setting the text fires afterTextChanged,
        // which fills each caption with 0 over its maximum before any typing.
        peselNip.setText("");
        ppeNumber.setText("");
        counterNumber.setText("");
    }

    public void register(View v) {
        // Disabled first so another press cannot start a second check or request. Each path below
        // either re-enables it or passes it to onValidationSucceeded, whose callbacks re-enable
        // it.
        v.setEnabled(false);
        Utils.hideSoftKeyboard(this);

        // Reset errors.
        ppeNumber.setError(null);
        counterNumber.setError(null);
        peselNip.setError(null);
        email.setError(null);
        emailRepeat.setError(null);
        password.setError(null);
        passwordRepeat.setError(null);

        // Validate the input fields.
        boolean ppeValid = !StringUtils.isEmpty(ppeNumber.getText());
        boolean counterValid = !StringUtils.isEmpty(counterNumber.getText());
        boolean emptyPeselNip = StringUtils.isEmpty(peselNip.getText());
        // Non-empty input must be 10 or 11 characters long: 9 or 12 characters fail, and 11
        // passes. Only the length is checked. Empty and invalid exclude each other, so the field
        // gets at most one of the two errors below.
        boolean peselNipInvalid = !emptyPeselNip &&
                                  (StringUtils.length(peselNip.getText()) < 10
                                || StringUtils.length(peselNip.getText()) > 11);
        boolean peselNipValid = !emptyPeselNip && !peselNipInvalid;

        if(!ppeValid) {
            ppeNumber.setError(getString(R.string.error_field_required));
        }

        if(!counterValid) {
            counterNumber.setError(getString(R.string.error_field_required));
        }

        if(emptyPeselNip) {
            peselNip.setError(getString(R.string.error_field_required));
        }

        if(peselNipInvalid) {
            peselNip.setError(getString(R.string.error_invalid_pesel_nip));
        }

        String emailStr = email.getText() + "";
        String emailRep = emailRepeat.getText()  + "";
        boolean emailValid = Utils.isValidEmail(emailStr);
        // A mismatch is reported only when the first address is itself valid. An invalid address
        // puts an error on the first field alone.
        boolean repeatEmailValid = emailValid && TextUtils.equals(emailStr, emailRep);
        if (!emailValid) {
            email.setError(getString(R.string.err_email));
        } else if (!repeatEmailValid) {
            email.setError(getString(R.string.err_repeat_email));
            emailRepeat.setError(getString(R.string.err_repeat_email));
        }

        String passStr = password.getText() + "";
        String repeatPassStr = passwordRepeat.getText() + "";
        // A password needs at least 8 characters. A short password marks both fields; a mismatch
        // is reported only once the length check passes.
        boolean passValid = !TextUtils.isEmpty(passStr) && passStr.length() >= 8;
        boolean repeatPassValid = passValid && TextUtils.equals(passStr, repeatPassStr);

        if (!passValid) {
            password.setError(getString(R.string.err_password));
            passwordRepeat.setError(getString(R.string.err_password));
        } else if (!repeatPassValid) {
            password.setError(getString(R.string.err_repeat_password));
            passwordRepeat.setError(getString(R.string.err_repeat_password));
        }

        // The regulations switch plays no part in this check. Its state only decides whether
        // acceptTerms is sent.
        boolean valid = ppeValid && counterValid && emailValid && passValid && repeatPassValid && peselNipValid;
        if (valid) {
            onValidationSucceeded(v);
        } else {
            v.setEnabled(true);
        }
    }

    /**
     * Fetches the terms-of-service text with a GET and shows it in a dialog. On failure it logs
     * the error and shows the generic error toast.
     */
    public void remember(View v) {
        ValsavioRestClient.get(this, Urls.TERMS_OF_SERVICE, new RequestParams(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                throwable.printStackTrace();
                Utils.showToast(RegisterActivity.this, RegisterActivity.this.getString(R.string.unknown_error), 6);
            }

            @Override public void onSuccess(int statusCode,
                Header[] headers, String responseString) {
                TermsOfServiceResponse response =
                        ValsavioRestClient.getGson().fromJson(responseString, TermsOfServiceResponse.class);
                Utils.showRegulationsDialog(RegisterActivity.this, response.text);
            }
        });
    }

    /**
     * Sends the form as request parameters; these key names are what the register endpoint
     * receives. acceptTerms is sent as "on" only when the switch is checked, and is left out
     * otherwise.
     */
    public void onValidationSucceeded(View v) {
        Utils.hideSoftKeyboard(this);

        RequestParams params = new RequestParams();
        params.put("email", email.getText().toString());
        params.put("password", password.getText().toString());
        params.put("passwordConfirm", passwordRepeat.getText().toString());
        params.put("ppe", ppeNumber.getText().toString());
        params.put("meterNo", counterNumber.getText().toString());
        params.put("peselNip", peselNip.getText().toString());
        if(acceptRegulations.isChecked()) {
            params.put("acceptTerms", "on");
        }

        // The progress view shown here is hidden in both callbacks, and the button v is re-enabled
        // there as well.
        showProgress(R.id.progress);
        ValsavioRestClient.post(this, Urls.USER_REGISTER, params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode,
                            Header[] headers, String responseString) {
                        v.setEnabled(true);
                        hideProgress(R.id.progress);
                        Log.e("Response", responseString);
                        try {
                            // An empty reply parses to null, and a reply that is not the expected
                            // JSON throws. Either way the error is raised inside this try and ends
                            // in the generic error toast.
                            EmailChange emailChange =
                                    ValsavioRestClient.getGson().fromJson(responseString, EmailChange.class);
                            if(emailChange.success) {

                                Utils.showToast(RegisterActivity.this, RegisterActivity.this.getString(R.string.register_success), 3);
                                RegisterActivity.this.finish();
                            } else {
                                    // Each non-empty message among response, error and warning
                                    // gets its own toast, so up to three can appear. The last
                                    // argument is 3 when statusCode is 0 and 6 otherwise.
                                    if(!TextUtils.isEmpty(emailChange.response)) {
                                        Utils.showToast(RegisterActivity.this, emailChange.response,
                                                statusCode == 0 ? 3 : 6);
                                    }

                                    if(!TextUtils.isEmpty(emailChange.error)) {
                                        Utils.showToast(RegisterActivity.this, emailChange.error,
                                                statusCode == 0 ? 3 : 6);
                                    }

                                    if(!TextUtils.isEmpty(emailChange.warning)) {
                                        Utils.showToast(RegisterActivity.this, emailChange.warning,
                                                statusCode == 0 ? 3 : 6);
                                     }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            Utils.showToast(RegisterActivity.this, RegisterActivity.this.getString(R.string.unknown_error), 6);
                        }
                    }

                    // On a network failure or an HTTP error status the reply body is not shown;
                    // only the generic error toast appears.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        v.setEnabled(true);
                        hideProgress(R.id.progress);
                        Utils.showToast(RegisterActivity.this, RegisterActivity.this.getString(R.string.unknown_error), 6);
                    }
                });
    }

    /**
     * Opens the address held in the questions_answers_url string resource through Utils.showUrl.
     */
    public void questions(View v) {
        Utils.showUrl(this, getString(R.string.questions_answers_url));
    }

}
