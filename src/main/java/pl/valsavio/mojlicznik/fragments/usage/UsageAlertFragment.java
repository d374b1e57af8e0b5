/*
 * Shows a usage chart for the selected meter and period with an editable alert threshold, and
 * sends that threshold to the server. Chart data arrives as ChartData bus events: each one resets
 * the zone list, draws the chart and a two-column zone grid, and five seconds later loads the
 * stored alarm threshold for the current date type into the text field. The threshold is kept in
 * step both ways: the text watcher pushes typed values to the alert bar, and AlertBarMoved events
 * write the bar's value back into the field with the watcher detached. The alertValue tag and the
 * keyboard state decide which text changes reach the bar.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.rey.material.widget.Switch;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.BaseActivity;
import pl.valsavio.mojlicznik.activity.KeyboardVisibility;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.adapter.ZonesAdapter;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.api.Urls;
import pl.valsavio.mojlicznik.api.model.EmailChange;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.api.model.chartdata.Response;
import pl.valsavio.mojlicznik.api.model.userdata.Alarm;
import pl.valsavio.mojlicznik.api.model.userdata.MeterPoint;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.BaseFragment;
import pl.valsavio.mojlicznik.utils.AddTextWatcher;
import pl.valsavio.mojlicznik.utils.AlertBarMoved;
import pl.valsavio.mojlicznik.utils.BadChartResponse;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.EnergyType;
import pl.valsavio.mojlicznik.utils.Events;
import pl.valsavio.mojlicznik.utils.HideAllPopups;
import pl.valsavio.mojlicznik.utils.RemoveTextWatcher;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.views.AlertView;
import pl.valsavio.mojlicznik.utils.views.ValsavioChart;

public class UsageAlertFragment extends BaseFragment {

	TextView usageTitle;
	ValsavioChart valsavioChart;
	AlertView alertView;
	TextView noValues;
	FrameLayout noValuesL;
	RecyclerView zones;
	EditText alertValue;
	Switch turnAlert;
	FrameLayout blockView;
	Unbinder unbinder;

	/**
	 * Set in onPause; the next ChartData event is then skipped once and the flag is cleared.
	 */
	boolean dontUpdateChartData = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_usage_alert, container, false);
		// Binding must happen before setCurrentDate, because usageTitle is null until then; the
		// unbinder is kept for onDestroyView.
		unbinder = ButterKnife.bind(this, view);
		setCurrentDate();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	/**
	 * Left and right move the shared date in Utils, refresh the title, show progress, clear the
	 * no-values text and post ReloadChart on the bus; approve sends the alarm settings.
	 */
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.right:
				Utils.moveDateForward();
				setCurrentDate();
				showChartProgress();
				noValues.setText("");
				BusProvider.get().post(new Events.ReloadChart());
				break;
			case R.id.left:
				Utils.moveDateBack();
				setCurrentDate();
				showChartProgress();
				noValues.setText("");
				BusProvider.get().post(new Events.ReloadChart());
				break;
			case R.id.approve:
				// Relies on the sticky UserData; the selected counter from Utils indexes the meter
				// point list.
				final UserData userData = EventBus.getDefault().getStickyEvent(UserData.class);


				final MeterPoint meterPoint = userData.response.meterPoints.get(Utils.getSelectedCounter());


				// Re-enabled when the reply comes, whether the request succeeded or failed.
				view.setEnabled(false);

				//here send alarm details
				final HashMap<String, String> map = new HashMap<>();
				// Maps the current Utils.DATE_TYPE to the alarm type code sent to the server; WEEK
				// and MONTH share "d", and a date type missing from the map yields null.
				map.put("DAY", "h");
				map.put("MONTH", "d");
				map.put("WEEK", "d");
				map.put("YEAR", "m");

				JSONObject json = new JSONObject();

				// The same values go into both RequestParams and the JSON object, but only the
				// JSON is passed to post.
				RequestParams params = new RequestParams();
				try {
					params.put("meterPoint", meterPoint.id);
					json.put("meterPoint", meterPoint.id);


					// With the switch off the threshold is "0"; with it on the typed text is sent
					// with commas turned into dots, so "12,5" becomes "12.5".
					params.put("threshold", turnAlert.isChecked() ? StringUtils.replace(alertValue.getText().toString(), ",", ".") : "0");
					json.put("threshold", turnAlert.isChecked() ? StringUtils.replace(alertValue.getText().toString(), ",", ".") : "0");

					params.put("type", map.get(Utils.DATE_TYPE));
					json.put("type", map.get(Utils.DATE_TYPE));

					// Only the first meter object's obis is sent, and it is left out when
					// meterObjects is null.
					if (meterPoint.meterObjects != null) {
						params.put("obis", meterPoint.meterObjects.get(0).obis);
						json.put("obis", meterPoint.meterObjects.get(0).obis);
					}

				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}

				ValsavioRestClient.post(getActivity(), Urls.ALARM_SET, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Log.e("Response", "responseString " + responseString);
						throwable.printStackTrace();
						view.setEnabled(true);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {

						EmailChange emailChange = ValsavioRestClient.getGson().fromJson(responseString, EmailChange.class);

						Log.e("Response", "responseString " + responseString);

						view.setEnabled(true);
						// Success means both error and warning are empty; then ReloadUserData is
						// posted with setAlertTab set, otherwise the error, or the warning when
						// there is no error, is shown as a toast.
						if (StringUtils.isEmpty(emailChange.error) && StringUtils.isEmpty(emailChange.warning)) {
							Events.ReloadUserData reloadUserData = new Events.ReloadUserData(false);
							reloadUserData.setAlertTab = true;
							BusProvider.get().post(reloadUserData);
						} else {
							Utils.showToast(getActivity(), StringUtils.isEmpty(emailChange.error) ? emailChange.warning : emailChange.error, 6);
						}
					}
				}, json);


				break;
		}

	}

	@Override
	public void onEventMainThread(final UserData userData) {
		showBlur();
	}

	void setCurrentDate() {
		usageTitle.setText(Utils.getTitleDateString(getActivity()));
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(HideAllPopups ev) {
		valsavioChart.hidePopup();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(AddTextWatcher ev) {
		// Removing before adding keeps the watcher attached once even if this event repeats.
		alertValue.removeTextChangedListener(watcher);
		alertValue.addTextChangedListener(watcher);

		// Setting needsDraw and invalidating forces the chart to redraw.
		valsavioChart.needsDraw = true;
		valsavioChart.invalidate();

	}

	/**
	 * Only afterTextChanged acts; the other two callbacks are empty.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			BaseActivity baseActivity = ((BaseActivity) getActivity());
			// The tag is set to true just before a programmatic setText, so that one change
			// updates the bar even without a keyboard. A tag that was never set counts as false.
			if (Boolean.TRUE.equals(alertValue.getTag())) {
				alertValue.setTag(false);
				alertView.updateAlertBar(s + "");
			} else if (baseActivity == null) {
				return;
			} else if (baseActivity.isKeyboardVisible()) {
				alertView.updateAlertBar(s + "");
			}
		}
	};

	@SuppressWarnings("unused")
	public void onEventMainThread(RemoveTextWatcher ev) {
		alertValue.removeTextChangedListener(watcher);

		valsavioChart.needsDraw = true;
		valsavioChart.invalidate();
	}

	@Override
	public void onEventMainThread(final ChartData chartData) {
		if (dontUpdateChartData) {
			dontUpdateChartData = false;
			return;
		}
		// showOther first resets the zones to an empty linear list and shows the field, before the
		// chart is drawn.
		showOther();
		Safety.doRun(new Safety.Fn() {
			@Override
			public void run() {
				// Null data returns here only; the delayed threshold load and showBlur below still
				// run.
				if (chartData == null || chartData.getResponse() == null) {
					return;
				}
				Response response = chartData.getResponse();


				usageTitle.setText(Utils.getTitleDateString(getActivity()));

				List<MainChart> mainCharts = response.getMainChart();
				// An empty chart list hides the zones and the threshold field.
				if (mainCharts == null || mainCharts.isEmpty()) {
					hideOther();
				} else {
					Log.e("Chart type", response.getType());
					valsavioChart.setMainChart(response, null, alertView);

					// Inside this branch mainCharts is non-empty, so this always gives INVISIBLE:
					// the no-values layout is hidden and the chart shown.
					int visibility = ((response.getMainChart() == null || response.getMainChart().isEmpty()) ? View.VISIBLE : View.INVISIBLE);

					noValues.setText(R.string.no_chart_values);
					noValuesL.setVisibility(visibility);
					valsavioChart.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

					// Zones are laid out two per row.
					GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
					layoutManager.setAutoMeasureEnabled(true);
					zones.setLayoutManager(layoutManager);
					RecyclerView.ItemAnimator animator = zones.getItemAnimator();
					// Change animations are turned off only when the default SimpleItemAnimator is
					// in use.
					if (animator instanceof SimpleItemAnimator) {
						((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
					}
					zones.setHasFixedSize(true);
					zones.setVisibility(View.VISIBLE);

					// If any chart entry is an estimate, the adapter gets an extra estimate entry.
					boolean hasEst = false;
					for (MainChart mainChart : mainCharts) {
						if (mainChart.isEst()) {
							hasEst = true;
							break;
						}
					}

					ZonesAdapter adapter = new ZonesAdapter(new ArrayList<>(response.getZones()), getActivity());
					if (hasEst) {
						adapter.addEstimate();
					}

					zones.setAdapter(adapter);
				}

				// Applied for both branches: an empty or missing chart list shows the no-values
				// layout and hides the chart.
				int visibility = ((mainCharts == null || mainCharts.isEmpty()) ? View.VISIBLE : View.INVISIBLE);

				noValues.setText(R.string.no_chart_values);
				noValuesL.setVisibility(visibility);
				valsavioChart.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);

			}
		});

		Safety.doRun(new Safety.Fn() {
			@Override
			public void run() {
				// The threshold is loaded 5000 ms after the event, on the chart view's queue, and
				// progress is hidden in the same callback.
				valsavioChart.postDelayed(new Runnable() {
					@Override
					public void run() {

						Safety.doRun(new Safety.Fn() {
							@Override
							public void run() {
								// The view may have been unbound during the delay, leaving
								// alertValue null.
								if (alertValue == null) {
									return;
								}
								alertValue.removeTextChangedListener(watcher);
								alertValue.addTextChangedListener(watcher);

								// On Done the watcher is detached, the tag set and the keyboard
								// hidden; every action returns true, so the event is consumed. The
								// watcher comes back with AddTextWatcher or the next ChartData.
								alertValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                                            alertValue.removeTextChangedListener(watcher);
                                            alertValue.setTag(true);
                                            Log.e("UsageAlertFragment", "action done");

                                            Utils.hideSoftKeyboard(getActivity());
                                        }
                                        return true;
                                    }
                                });


								UserData userData = EventBus.getDefault().getStickyEvent(UserData.class);
								@SuppressWarnings("ConstantConditions") MeterPoint meterPoint = new ArrayList<>(userData.response.meterPoints).get(Utils.getSelectedCounter());

								HashMap<String, Double> alarmsMap = new HashMap<>();
								List<Alarm> alarms = meterPoint.alarms;
								// Keeps one threshold per type D, M and H, compared without case;
								// a later alarm of the same type overwrites an earlier one and
								// other types are ignored.
								for (Alarm alarm : alarms) {
									if (StringUtils.equalsIgnoreCase(alarm.type, "D")) {
										alarmsMap.put("D", alarm.threshold);
									} else if (StringUtils.equalsIgnoreCase(alarm.type, "M")) {
										alarmsMap.put("M", alarm.threshold);
									} else if (StringUtils.equalsIgnoreCase(alarm.type, "H")) {
										alarmsMap.put("H", alarm.threshold);
									}
								}

								Log.e("AlarmsMap", "alarms " + alarms);
								Log.e("AlertValues", "" + alarmsMap);
								// DAY shows the H threshold, WEEK and MONTH the D threshold, YEAR
								// the M threshold, and a missing one shows "0". The tag set first
								// lets the attached watcher push this value to the bar with the
								// keyboard hidden; any other date type leaves the field as it is.
								switch (Utils.DATE_TYPE) {
									case "DAY":
										alertValue.setTag(true);
										alertValue.setText(alarmsMap.get("H") != null ? Utils.floatToString(alarmsMap.get("H").floatValue()) + "" : "0");
										break;
									case "WEEK":
									case "MONTH":
										alertValue.setTag(true);
										alertValue.setText(alarmsMap.get("D") != null ? Utils.floatToString(alarmsMap.get("D").floatValue()) + "" : "0");
										break;
									case "YEAR":
										alertValue.setTag(true);
										String alertText = alarmsMap.get("M") != null ? Utils.floatToString(alarmsMap.get("M").floatValue()) + "" : "0";
										Log.e("year", " alarmsMap.get(\"M\")  " + alarmsMap.get("M"));
										alertValue.setText(alertText);
										break;
								}
							}
						});
						Safety.doRun(new Safety.Fn() {
							@Override
							public void run() {
								hideChartProgress();
							}
						});
					}
				}, 5000);
			}
		});

		// Not reached when the event was skipped by dontUpdateChartData.
		showBlur();
	}

	private void showOther() {
		Safety.doRun(new Safety.Fn() {
			@Override
			public void run() {
				zones.setVisibility(View.VISIBLE);
				zones.setLayoutManager(new LinearLayoutManager(getActivity()));
				zones.setAdapter(null);
			}
		});

		Safety.doRun(new Safety.Fn() {
			@Override
			public void run() {
				alertValue.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onEventMainThread(Events.ShowProgress ev) {
		super.onEventMainThread(ev);
		showChartProgress();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			showBlur();
		}

		Log.e("UsageAlertFragment", "onHiddenChanged()" + hidden);
	}

	@Override
	public void onPause() {
		super.onPause();
		dontUpdateChartData = true;
		Log.e("UsageAlertFragment", "onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		showBlur();
	}

	/**
	 * The overlay is hidden only for POBRANA_A_PLUS; every other energy type covers the content
	 * with blockView.
	 */
	void showBlur() {
		if (MainActivity.selectedEnergyType == EnergyType.POBRANA_A_PLUS) {
			blockView.setVisibility(View.INVISIBLE);
		} else {
			blockView.setVisibility(View.VISIBLE);
		}

	}

	boolean keyboardVisible = false;

	@SuppressWarnings("unused")
	public void onEventMainThread(final KeyboardVisibility visibility) {
		// A change from shown to hidden takes effect after 1000 ms, so AlertBarMoved events
		// arriving just after the keyboard closes are still ignored; other changes apply at once.
		if (keyboardVisible && !visibility.isKeyboardVisible()) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					keyboardVisible = visibility.isKeyboardVisible();
				}
			}, 1000);
		} else {
			keyboardVisible = visibility.isKeyboardVisible();
		}
	}

	/**
	 * Holds the previous AlertBarMoved so an event equal to it is dropped; it starts with a y of
	 * -5,000,000.
	 */
	AlertBarMoved last = new AlertBarMoved(-5_000_000F);

	@SuppressWarnings("unused")
	public void onEventMainThread(final AlertBarMoved event) {
		if (keyboardVisible) return;
		if (last.equals(event)) {
			return;
		}
		// last is recorded before the activity check, so an event dropped for a missing activity
		// or open keyboard still counts as seen.
		last = event;

		BaseActivity baseActivity = ((BaseActivity) getActivity());
		if (baseActivity == null) {
			return;
		} else if (baseActivity.isKeyboardVisible()) {
			return;
		}
		Safety.doRun(new Safety.Fn() {
			@Override
			public void run() {
				final float y = event.getY();

				// Negative positions are ignored.
				if (y < 0) return;

				Log.e("alertBarMoved", "value " + y);

				// The watcher is detached during setText so the bar's own value is not sent back
				// to updateAlertBar; commas are stripped only at both ends, so "12," becomes "12".
				alertValue.removeTextChangedListener(watcher);
				alertValue.setText(StringUtils.strip(Utils.floatToString(y), ","));
				alertValue.addTextChangedListener(watcher);

			}
		});
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(final BadChartResponse resp) {
		Safety.doRun(new Safety.Fn() {
			@Override
			public void run() {
				hideChartProgress();
			}
		});
		hideOther();
		noValuesL.setVisibility(View.VISIBLE);
		noValues.setText(resp.message());
		zones.setAdapter(null);
		setCurrentDate();
		valsavioChart.setVisibility(View.INVISIBLE);
	}

	/**
	 * Unlike showOther, this uses GONE, so the zones and the field take no layout space.
	 */
	private void hideOther() {
		Safety.doRun(new Safety.Fn() {
			@Override
			public void run() {
				zones.setVisibility(View.GONE);
				zones.setLayoutManager(new LinearLayoutManager(getActivity()));
				zones.setAdapter(null);
			}
		});

		Safety.doRun(new Safety.Fn() {
			@Override
			public void run() {
				alertValue.setVisibility(View.GONE);
			}
		});
	}
}
