/*
 * Runs the tablet main screen: a pager of tabs, with the user's meter data and charts loaded from
 * the REST client and shared with the pages through sticky events on the event bus. onCreate
 * builds the tabs and calls initApiData, which fetches the user data and stores it sticky. It then
 * posts a block or unblock event, which this class handles by rebuilding the tabs, and lastly
 * calls getChartData, which requests chart data for the selected meter and period and posts the
 * result sticky. Counter changes from the navigation dialog, a notification intent or the energy
 * type menu go through the same events and reloads. Static state in Utils (selected counter,
 * dates, DATE_TYPE, dateChanged) and MainActivity.selectedEnergyType is read when each chart
 * request is built, and the flags counterChanged and loadingSimulatorFirstTime are read when its
 * response arrives.
 */
package pl.valsavio.mojlicznik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.date.DatePickerActivity;
import pl.valsavio.mojlicznik.adapter.MainPageAdapter;
import pl.valsavio.mojlicznik.api.ChartDataForSimulator;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.api.SessionStatus;
import pl.valsavio.mojlicznik.api.Urls;
import pl.valsavio.mojlicznik.api.model.EmailChange;
import pl.valsavio.mojlicznik.api.model.Message;
import pl.valsavio.mojlicznik.api.model.MessageListResponse;
import pl.valsavio.mojlicznik.api.model.PpeMessageResponse;
import pl.valsavio.mojlicznik.api.model.chartdata.ChartData;
import pl.valsavio.mojlicznik.api.model.userdata.MeterPoint;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;
import pl.valsavio.mojlicznik.fragments.counter.CounterNoPpeFragment;
import pl.valsavio.mojlicznik.fragments.simulator.SimulatorFragment;
import pl.valsavio.mojlicznik.fragments.usage.UsageFragment;
import pl.valsavio.mojlicznik.utils.BadChartResponse;
import pl.valsavio.mojlicznik.utils.BlockChartAndSimulator;
import pl.valsavio.mojlicznik.utils.BlockSimulator;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.ChangeAlertVisibility;
import pl.valsavio.mojlicznik.utils.EnergyType;
import pl.valsavio.mojlicznik.utils.Events;
import pl.valsavio.mojlicznik.utils.HideAllPopups;
import pl.valsavio.mojlicznik.utils.RequestChartData;
import pl.valsavio.mojlicznik.utils.Safety;
import pl.valsavio.mojlicznik.utils.ScrollToTop;
import pl.valsavio.mojlicznik.utils.SelectAlert;
import pl.valsavio.mojlicznik.utils.SelectAlertPpe;
import pl.valsavio.mojlicznik.utils.UnblockChartAndSimulator;
import pl.valsavio.mojlicznik.utils.UserSession;
import pl.valsavio.mojlicznik.utils.Utils;
import pl.valsavio.mojlicznik.utils.gcm.GetMessageList;
import pl.valsavio.mojlicznik.utils.gcm.MyGcmListenerService;

import timber.log.Timber;

/**
 * Tablet variant of the main screen; the onEventMainThread methods follow the greenrobot EventBus
 * naming, under which the bus delivers events to them on the main thread once the activity is
 * registered as a subscriber.
 */
public class MainActivityTablet extends BaseActivity {

    /**
     * Maps tab positions 0 to 3 to their title strings; filled in onCreate.
     */
    HashMap<Integer, String> titles = new HashMap<>();
    /**
     * True once the selected meter has changed or sticky data has been reused; stamped onto the
     * next successful ChartData and then reset to false.
     */
    boolean counterChanged = false;
    /**
     * When true, the next successful chart response is posted sticky as plain ChartData without
     * cloning zones; set again by the sticky-data path of initApiData and cleared after that first
     * post.
     */
    boolean loadingSimulatorFirstTime = true;
    /**
     * Index of the tab the user last selected; initTabs copies it before its own selections
     * overwrite it, so a rebuild can return to the same tab.
     */
    int lastPosition = 0;

    @Override
    public int currentItem() {
        final ViewPager viewPager = findViewById(R.id.pager);
        return viewPager.getCurrentItem();
    }

    @Override
    public int pages() {
        // Falls back to 4 if the pager or its adapter is missing; the NullPointerException from a
        // null adapter is caught and ignored.
        int pages = 4;
        try {
            ViewPager viewPager = findViewById(R.id.pager);
            pages = viewPager.getAdapter().getCount();
        } catch (Throwable e) {
        }

        return pages;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newMessage(intent);
    }

    /**
     * Acts on a Message extra by finding the meter point whose id equals message.meterPoint in the
     * sticky UserData. If that meter is already selected, it opens tab 1 and, 1000 ms later, posts
     * SelectAlert. Otherwise it switches the counter and reloads from sticky data. Example: meter
     * ids [A, B, C], selected counter 0, message for B: the index is 1, which differs from 0, so
     * setCurrentSelection(1) runs and the chart is reloaded.
     */
    private void newMessage(Intent intent) {
        try {
            Message message = (Message) intent.getSerializableExtra("message");
            if (message == null) {
                return;
            }
            final UserData userData = BusProvider.get().getStickyEvent(UserData.class);
            if (userData != null && message.meterPoint != null) {
                List<MeterPoint> meterPoints = userData.response.meterPoints;
                // The loop index doubles as the counter selection, so it must line up with the
                // list that the selection dialog and getChartData index into.
                for (int selected = 0; selected < meterPoints.size(); selected++) {
                    MeterPoint meterPoint = meterPoints.get(selected);
                    if (!message.meterPoint.equals(meterPoint.id)) continue;

                    if (selected == Utils.getSelectedCounter()) {
                        // Removed, so that a later rebuild of the tabs does not go back to the alert.
                        intent.removeExtra("message");
                        Log.e("NewIntent", UserSession.get().isLogged(this) + "");
                        // The tab switch and alert selection happen only for a logged-in user; the
                        // extra has already been removed either way.
                        if (UserSession.get().isLogged(this)) {
                            TabLayout tabLayout = findViewById(R.id.tabs);
                            ViewPager viewPager = findViewById(R.id.pager);
                            tabLayout.getTabAt(1).select();
                            // SelectAlert is posted one second after the tab change is requested,
                            // not in the same step.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BusProvider.get().post(new SelectAlert());
                                }
                            }, 1000);
                        }
                    } else {
                        // Marks the reloaded chart as belonging to a new counter.
                        counterChanged = true;
                        Utils.setCurrentSelection(selected);
                        UserData currentData = BusProvider.get().getStickyEvent(UserData.class);
                        if (currentData != null) {
                            MeterPoint meter = currentData.response.meterPoints.get(Utils.getSelectedCounter());
                            // Meters whose tariff is in MainActivity.TARIFFS lose the simulator
                            // page; all others get the full page set. Both events reach this
                            // class's handlers, which rebuild the tabs.
                            if (MainActivity.TARIFFS.contains(meter.tariff)) {
                                BusProvider.get().post(new BlockSimulator());
                            } else {
                                BusProvider.get().post(new UnblockChartAndSimulator());
                            }
                        }
                        try {
                            intent.removeExtra("message");
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        // A new counter starts from the default energy type; invalidating the menu
                        // refreshes the energy type title shown in it.
                        MainActivity.selectedEnergyType = EnergyType.POBRANA_A_PLUS;
                        supportInvalidateOptionsMenu();
                        // Reuses the sticky UserData instead of refetching it, and requests the
                        // chart for the newly selected counter.
                        initApiData(true, true, false, false);
                    }
                    // Only the first meter point with a matching id is handled.
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure while handling the message is logged and ignored, leaving the screen as
            // it was.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: dates are initialised and the tabs built before initApiData
        // starts the first requests that read them.
        super.onCreate(savedInstanceState);
        // Each creation starts from the default energy type, whatever was chosen before.
        MainActivity.selectedEnergyType = EnergyType.POBRANA_A_PLUS;
        setContentView(R.layout.app_bar_main_tablet);
        Log.e("MainActivityTablet", "intent extras" + getIntent().hasExtra("message"));
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        setSupportActionBar(toolbar);

        // The progress view stays up until the user data or chart response hides it.
        showProgress(R.id.ddd);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Runs before initApiData below, whose chart request reads the Utils date fields.
        Utils.initDates();

        // The navigation icon opens a single-choice dialog of meters, built from the sticky
        // UserData; nothing opens before that data exists.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final UserData userData = BusProvider.get().getStickyEvent(UserData.class);

                if (userData == null) {
                    return;
                }

                List<MeterPoint> meterPoints = (userData.response.meterPoints);

                List<String> items = new ArrayList<String>();

                // Label fallback: name, then dev, then id, each used only when the one before is
                // empty. Example: name "" and dev "X1" gives "X1".
                for (MeterPoint meterPoint : meterPoints) {
                    Log.e("MainActivityTablet", meterPoint.toString());
                    String name = meterPoint.name;
                    if (StringUtils.isEmpty(name)) {
                        name = meterPoint.dev;
                        if (StringUtils.isEmpty(name)) {
                            name = meterPoint.id;
                        }
                    }

                    // Sync meter points are left out. The dialog's index `which` is used directly
                    // as an index into meterPoints, and initApiData already removed sync entries
                    // from the stored response, so the positions line up.
                    if (!meterPoint.sync) {
                        items.add(name);
                    }
                }

                // An empty list gets the empty-counters title; the current counter is pre-checked.
                new MaterialDialog.Builder(MainActivityTablet.this)
                        .title(items.size() > 0 ? R.string.dialog_counters : R.string
                                .dialog_counters_empty)
                        .items(items.toArray(new String[items.size()]))
                        .theme(Theme.LIGHT)
                        .itemsCallbackSingleChoice(Utils.getSelectedCounter(), new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Marks a change only for a different meter; initApiData's sticky
                                // path below sets counterChanged to true anyway.
                                if (which != Utils.getSelectedCounter()) {
                                    counterChanged = true;
                                }
                                Utils.setCurrentSelection(which);
                                UserData userData = BusProvider.get().getStickyEvent(UserData.class);
                                if (userData != null) {
                                    // Reads the tariff of the newly chosen meter to decide which
                                    // page set the tabs should have.
                                    MeterPoint meter = userData.response.meterPoints.get(Utils.getSelectedCounter());
                                    if (MainActivity.TARIFFS.contains(meter.tariff)) {
                                        BusProvider.get().post(new BlockSimulator());
                                    } else {
                                        BusProvider.get().post(new UnblockChartAndSimulator());
                                    }
                                }
                                supportInvalidateOptionsMenu();
                                // Reloads from sticky data with a chart request; no new user data
                                // request is made.
                                initApiData(true, true, false, false);
                                return true;
                            }
                        })
                        .show();

            }
        });

        // Titles are keyed by page position before any page is removed.
        titles.put(0, getString(R.string.title_counter));
        titles.put(1, getString(R.string.title_usage));
        titles.put(2, getString(R.string.title_simulator));
        titles.put(3, getString(R.string.title_my_account));
        setTitle("");
        // The adapter, tabs and data load are set up on a recreated activity too: its new pager has
        // no adapter, and a restored process has no sticky events.
        MainPageAdapter adapter = new MainPageAdapter(MainActivityTablet.this, getSupportFragmentManager(), landscape);
        initTabs(adapter);
        // useStickyData is false, so this fetches the user data from the server; the chart follows
        // on success.
        initApiData(true, false, true, false);

        // The preference file is named after MainActivity, the same file that the buttons of the
        // PPE dialog write to.
        final SharedPreferences preferences = getSharedPreferences(MainActivity.class.getCanonicalName(), Context.MODE_PRIVATE);

        // Defaults to true, so the message request is made until the user picks the "no more"
        // button.
        boolean showPpeMessage = preferences.getBoolean("showPpeMessage", true);

        if (showPpeMessage) {
            showPpeMessage();
        }
    }

    /**
     * Installs a page adapter into the pager, rewires the tab and page listeners, and gives each
     * tab the adapter's custom view. It then reselects the previously active tab and handles any
     * pending message intent. Called from onCreate and from each block or unblock handler with a
     * freshly built adapter.
     */
    private void initTabs(MainPageAdapter adapter) {
        final TabLayout tabLayout = findViewById(R.id.tabs);
        final ViewPager viewPager = findViewById(R.id.pager);
        // Copied now because the tab selections below run onTabSelected, which overwrites
        // lastPosition.
        final int tempLastPosition = lastPosition;
        for (int i = 0; i < 17; i++) {
            tabLayout.newTab();
        }
        viewPager.setAdapter(adapter);
        // Keeps up to four pages on each side alive, which covers every page of a four-page
        // adapter, so swiping does not destroy page fragments.
        viewPager.setOffscreenPageLimit(4);
        // The listeners of an earlier adapter go first, so that they do not pile up.
        viewPager.clearOnPageChangeListeners();
        // Keeps the tab indicator in step with swipes on the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setupWithViewPager(viewPager);

        // The stock listener is wrapped so the custom listener below can still drive the pager
        // while adding its own steps.
        final TabLayout.ViewPagerOnTabSelectedListener listener = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        // Every tab change records the position, moves the pager, refreshes the page-dependent
        // menu, tells pages to scroll to the top and close popups, and hides the soft keyboard if
        // it is showing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                lastPosition = tab.getPosition();

                viewPager.setCurrentItem(tab.getPosition(), true);

                listener.onTabSelected(tab);
                // onCreateOptionsMenu chooses its items from the current page, so the menu is
                // rebuilt on each selection.
                supportInvalidateOptionsMenu();
                EventBus.getDefault().post(new ScrollToTop());
                EventBus.getDefault().post(new HideAllPopups());
                if (isKeyboardVisible()) {
                    Utils.hideSoftKeyboard(MainActivityTablet.this);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                listener.onTabUnselected(tab);
                EventBus.getDefault().post(new ScrollToTop());
                EventBus.getDefault().post(new HideAllPopups());
                if (isKeyboardVisible()) {
                    Utils.hideSoftKeyboard(MainActivityTablet.this);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                lastPosition = tab.getPosition();
                listener.onTabReselected(tab);
                EventBus.getDefault().post(new ScrollToTop());
                EventBus.getDefault().post(new HideAllPopups());
                if (isKeyboardVisible()) {
                    Utils.hideSoftKeyboard(MainActivityTablet.this);
                }
            }
        });

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // The custom views come from the adapter by position, so they match the adapter's
            // possibly reduced page list.
            tabLayout.getTabAt(i).setCustomView(adapter.getTabView(i));
        }

        // Going through tab 1 makes tab 0 get a real selection: if it were still selected,
        // select() would only report a reselection and the onTabSelected steps would be skipped.
        tabLayout.getTabAt(1).select();
        tabLayout.getTabAt(0).select();
        // Restores the tab captured before the rebuild. Example: the user was on tab 3 of four
        // pages and BlockSimulator leaves three pages [counter, usage, account]; tab 2 is then the
        // account page, so it is selected.
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                Log.e("MainActivity", "lastPosition " + lastPosition + " tempLastPosition " + tempLastPosition);
                if (tempLastPosition == 3 && adapter.fragments.size() == 3) {
                    Log.e("MainActivity", "specialCase lastPosition " + lastPosition + " tempLastPosition " + tempLastPosition);
                    tabLayout.getTabAt(2).select();
                }
                tabLayout.getTabAt(tempLastPosition).select();
            }
        });
        // A previous position of 2 or 3 also posts SelectAlertPpe once the tabs are rebuilt.
        if (tempLastPosition == 3 || tempLastPosition == 2) {
            BusProvider.get().post(new SelectAlertPpe());
        }

        // The pending message is handled only after the tabs exist, since newMessage selects a
        // tab.
        if (getIntent().hasExtra("message")) {
            newMessage(getIntent());
        }
    }

    /**
     * Builds a full adapter and removes index 2 from both fragments and imageResId, which are kept
     * parallel; four pages become three.
     */
    public void onEventMainThread(BlockSimulator event) {
        MainPageAdapter adapter = new MainPageAdapter(MainActivityTablet.this, getSupportFragmentManager(), landscape);
        adapter.fragments.remove(2);
        adapter.imageResId.remove(2);
        initTabs(adapter);
    }

    /**
     * Removes from high index to low so earlier removals do not shift the later ones, then puts
     * CounterNoPpeFragment in place of the counter page. Traced from four pages: fragments go 4 to
     * 1 and back to 2, while imageResId goes 4 to 2, keeping icon 0 for the replacement page.
     */
    public void onEventMainThread(BlockChartAndSimulator event) {
        MainPageAdapter adapter = new MainPageAdapter(MainActivityTablet.this, getSupportFragmentManager(), landscape);
        adapter.fragments.remove(2);
        adapter.imageResId.remove(2);
        adapter.fragments.remove(1);
        adapter.imageResId.remove(1);
        adapter.fragments.remove(0);
        adapter.fragments.add(0, new CounterNoPpeFragment());
        initTabs(adapter);
    }

    /**
     * Restores the complete page set by installing a new unmodified adapter.
     */
    public void onEventMainThread(UnblockChartAndSimulator event) {
        MainPageAdapter adapter = new MainPageAdapter(MainActivityTablet.this, getSupportFragmentManager(), landscape);
        initTabs(adapter);
    }

    /**
     * Loads the user data and, optionally, the chart. With useStickyData it reuses the stored
     * UserData, marks the counter as changed and requests the chart straight away. Otherwise it
     * fetches USER_DATA, removes sync meters, stores the result sticky, picks the page set and
     * then requests the chart if withChartData is set. setAlertTab is passed on so that
     * SelectAlert follows the data.
     */
    private void initApiData(final boolean withChartData,
                             boolean useStickyData,
                             final boolean forceReload, final boolean setAlertTab) {
        if (useStickyData) {
            UserData data = BusProvider.get().getStickyEvent(UserData.class);
            ((TextView) Utils.id(this, R.id.tb_title)).setText(Utils.getMetricPointName(data));
            // Posting the same object again delivers it once more to sticky subscribers.
            BusProvider.get().postSticky(data);

            supportInvalidateOptionsMenu();
            counterChanged = true;
            // Makes the next chart response take the first-load branch in getChartData.
            loadingSimulatorFirstTime = true;
            getChartData(data, null, false, setAlertTab);
            return;
        }

        final RequestParams params = new RequestParams();
        ValsavioRestClient.get(MainActivityTablet.this, Urls.USER_DATA, params, new BaseJsonHttpResponseHandler<UserData>() {
            @Override
            protected UserData parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                // Parses the raw JSON with the shared Gson instance; parse errors reach onFailure.
                return ValsavioRestClient.getGson().fromJson(rawJsonData, UserData.class);
            }

            @Override
            public void onSuccess(final int statusCode, Header[] headers, String rawJsonResponse, UserData response) {
                hideProgress(R.id.ddd);
                // A response that parsed to null restarts the app.
                if (response == null) {
                    Utils.restartApp(MainActivityTablet.this);
                    return;
                }
                boolean noCounters = false;

                // Walks backwards so each removal leaves the unvisited lower indices unchanged.
                // Example: with [sync, sync, normal], a forward loop would skip the second sync
                // entry after removing the first.
                for (int i = response.response.meterPoints.size() - 1; i >= 0; i--) {
                    if (response.response.meterPoints.get(i).sync) {
                        response.response.meterPoints.remove(i);
                    }
                }

                if (response.response.meterPoints.size() == 0) {
                    noCounters = true;
                }

                String warning = response.warning;
                String error = response.error;

                // Any warning or error text restarts the app and shows the message, preferring the
                // error over the warning.
                if (!StringUtils.isEmpty(warning) || !StringUtils.isEmpty(error)) {
                    Utils.restartApp(MainActivityTablet.this);
                    Utils.showToast(MainActivityTablet.this, !StringUtils.isEmpty(error) ? error : warning, 6);
                } else {
                    supportInvalidateOptionsMenu();
                    // The filtered response is stored before the page set is rebuilt and before
                    // the chart is requested, so both can read it.
                    EventBus.getDefault().postSticky(response);
                    if (noCounters) {
                        // With no usable meters, the usage and simulator pages are removed and the
                        // counter page is replaced.
                        BusProvider.get().post(new BlockChartAndSimulator());
                    } else {
                        // The stored counter index is applied to the filtered list, the same list
                        // the selection dialog shows.
                        MeterPoint meter = response.response.meterPoints.get(Utils.getSelectedCounter());
                        if (MainActivity.TARIFFS.contains(meter.tariff)) {
                            BusProvider.get().post(new BlockSimulator());
                        } else {
                            BusProvider.get().post(new UnblockChartAndSimulator());
                        }
                        ((TextView) Utils.id(MainActivityTablet.this, R.id.tb_title)).setText(Utils.getMetricPointName(response));

                        // Without a chart request, SelectAlert is posted here; with one,
                        // getChartData posts it after the chart arrives.
                        if (!withChartData && setAlertTab) {
                            EventBus.getDefault().post(new SelectAlert());
                        }
                        if (withChartData)
                            getChartData(response, null, false, setAlertTab);
                    }
                }
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                                  UserData errorResponse) {
                Log.e(MainActivityTablet.class.getCanonicalName(), "UserData error " + rawJsonData);
                // Any network or parse failure of the user data restarts the app.
                Utils.restartApp(MainActivityTablet.this);
            }
        });
    }

    /**
     * Requests chart data for the selected meter and the period in Utils, then publishes the
     * result. Postparams, if given, supply the extra query values instead of the default
     * meterObject, and forSimulator chooses between ChartData and the ChartDataForSimulator
     * wrapper. Success and failure both clear loadingNewChart, Utils.dateChanged and the progress
     * indicator.
     */
    @SuppressWarnings("incomplete-switch")
    void getChartData(final UserData userData,
                      HashMap<String, String> postParams,
                      final boolean forSimulator, final boolean setAlertTab) {
        // Stays true until either callback clears it.
        ValsavioRestClient.loadingNewChart = true;
        RequestParams params = new RequestParams();

        long mainChartDate = 0;
        long comparisonChartDate = 0;
        // Converts the Utils date fields to the epoch millis that Utils.day, week, month or year
        // return for the chosen period type; an unmatched type leaves both dates at 0. The
        // comparison date is computed only when comparison is checked.
        switch (Utils.DATE_TYPE) {
            case "DAY":
                mainChartDate = Utils.day(Utils.dayOfMonth, Utils.monthOfYear, Utils.year).getMillis();
                if (Utils.comparisonDateChecked) {
                    comparisonChartDate = Utils.day(Utils.compDayOfMonth, Utils.compMonthOfYear, Utils.compYear).getMillis();
                }
                Log
                        .e("MainActivity", "onResume date day" + Utils.DATE_TYPE + " " + new DateTime(mainChartDate));
                Log
                        .e("MainActivity", "onResume date day2" + Utils.DATE_TYPE + " " + new DateTime(1427666400000L));

                break;
            case "WEEK":
                mainChartDate = Utils.week(Utils.dayOfMonth, Utils.monthOfYear, Utils.year).getMillis();
                if (Utils.comparisonDateChecked) {
                    comparisonChartDate = Utils.week(Utils.compDayOfMonth, Utils.compMonthOfYear, Utils.compYear).getMillis();
                }
                Log
                        .e("MainActivity", "onResume date week" + Utils.DATE_TYPE + " " + new DateTime(mainChartDate));
                Log
                        .e("MainActivity", "onResume date week2" + Utils.DATE_TYPE + " " + new DateTime(1427065200000L));

                break;
            case "MONTH":
                mainChartDate = Utils.month(Utils.monthOfYear, Utils.year).getMillis();
                if (Utils.comparisonDateChecked) {
                    comparisonChartDate = Utils.month(Utils.compMonthOfYear, Utils.compYear).getMillis();
                }

                break;
            case "YEAR":
                mainChartDate = Utils.year(Utils.year).getMillis();
                if (Utils.comparisonDateChecked) {
                    comparisonChartDate = Utils.year(Utils.compYear).getMillis();
                }
                Log
                        .e("MainActivity", "onResume date year" + Utils.DATE_TYPE + " " + new DateTime(Utils.year(Utils.year)));

                break;
        }


        // The meter id is taken from the sticky meter list at the selected counter index.
        params.put("meterPoint", userData.response.meterPoints.get(Utils.getSelectedCounter()).id);
        params.put("mainChartDate", "" + mainChartDate);
        // The period type is sent as the raw DATE_TYPE string, for example "MONTH".
        params.put("type", Utils.DATE_TYPE);
        if (Utils.comparisonDateChecked) {
            params.put("comparisonChartDate", "" + comparisonChartDate);
        }
        // When postParams is given, it decides meterObject: if it has no such key, none is sent.
        if (postParams != null) {
            for (Map.Entry<String, String> entry : postParams.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        } else {
            // The default meterObject is the obis code of the current energy type.
            params.put("meterObject", MainActivity.selectedEnergyType.obis);
        }

        ValsavioRestClient.get(MainActivityTablet.this, Urls.CHART_DATA, params, new BaseJsonHttpResponseHandler<ChartData>() {
            @Override
            protected ChartData parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return ValsavioRestClient.getGson().fromJson(rawJsonData, ChartData.class);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, final String rawJsonResponse, final ChartData chartData) {
                hideProgress(R.id.ddd);
                Safety.doRun(new Safety.Fn() {
                    @Override
                    public void run() {
                        ValsavioRestClient.loadingNewChart = false;
                        // A body without a response object is read again as EmailChange;
                        // BadChartResponse is posted only when it carries a warning or error, and
                        // nothing is posted otherwise.
                        if (chartData.getResponse() == null) {

                            EmailChange responseBad = ValsavioRestClient.getGson().fromJson(rawJsonResponse, EmailChange.class);

                            if (!StringUtils.isEmpty(responseBad.warning) || !StringUtils.isEmpty(responseBad.error)) {
                                BusProvider.get().post(new BadChartResponse(responseBad));
                            }

                        } else {
                            // Stamps whether the date or counter changed since the last successful
                            // load, so that subscribers can tell a new selection from a refresh.
                            chartData.setDateChanged(Utils.dateChanged);
                            chartData.setCounterChanged(counterChanged);
                            // The first response after a data load is posted as plain ChartData;
                            // later ones first copy the simulated zones onto the main chart and
                            // then post the type that forSimulator selects.
                            if (loadingSimulatorFirstTime) {
                                BusProvider.get().postSticky(chartData);
                                loadingSimulatorFirstTime = false;
                            } else {
                                //set simulated zones to orginal chart response
                                Utils.cloneZones(chartData.getResponse().getMainChart());

                                BusProvider.get().postSticky(forSimulator ? new ChartDataForSimulator(chartData) : chartData);
                            }
                            // Both flags are cleared only after a successful response, so a failed
                            // request leaves counterChanged set for the next one.
                            counterChanged = false;
                            Utils.dateChanged = false;
                            // Removes the sticky ShowProgress that reloadChart posts, so late
                            // subscribers do not show a spinner, and tells current ones to hide
                            // it.
                            BusProvider.get().removeStickyEvent(Events.ShowProgress.class);
                            BusProvider.get().post(new Events.HideProgress());
                            // The alert tab is selected only after the chart data has been posted.
                            if (setAlertTab) {
                                EventBus.getDefault().post(new SelectAlert());
                            }
                        }
                    }
                });
            }

            // Clears the loading state and posts empty, non-sticky chart data so that subscribers
            // redraw without data.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                                  ChartData errorResponse) {
                hideProgress(R.id.ddd);
                BusProvider.get().removeStickyEvent(Events.ShowProgress.class);
                BusProvider.get().post(new Events.HideProgress());
                Utils.dateChanged = false;
                ValsavioRestClient.loadingNewChart = false;
                //Update chart with empty data
                BusProvider.get().post(forSimulator ? new ChartDataForSimulator(new ChartData()) : new ChartData());
            }
        });
    }

    /**
     * Fetches the PPE message text and, if it is not empty, shows it in a dialog. OK keeps the
     * preference true, so the next onCreate asks again; "no more" stores false, so onCreate skips
     * the request.
     */
    private void showPpeMessage() {
        ValsavioRestClient.get(this, Urls.PPE_MESSAGE, new RequestParams(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request only logs the error; no dialog is shown.
                throwable.printStackTrace();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Parsed with the shared Gson instance.
                final PpeMessageResponse ppeMessageResponse = ValsavioRestClient.getGson().fromJson(responseString, PpeMessageResponse
                        .class);

                if (!StringUtils.isEmpty(ppeMessageResponse.text)) {
                    new MaterialDialog.Builder(MainActivityTablet.this)
                            .title(R.string.ppe_message_title)
                            .theme(Theme.LIGHT)
                            .content(ppeMessageResponse.text)
                            .negativeText(R.string.ppe_massage_btn_no_more)
                            .positiveText(R.string.ppe_message_btn_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            getSharedPreferences(MainActivity.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putBoolean("showPpeMessage", true).apply();
                            dialog.dismiss();
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            getSharedPreferences(MainActivity.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putBoolean("showPpeMessage", false).apply();
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The chart reloads here only if Utils.dateChanged is set, for example after the date
        // picker changes it.
        super.onResume();
        reloadChart(false);
        // The exit flag is read from a preference file named after this class, not the
        // MainActivity one. It is true after a pause without finishing, so the session check runs
        // on each return from the background.
        if (getSharedPreferences(MainActivityTablet.class.getCanonicalName(), Context.MODE_PRIVATE).getBoolean("exit", false)) {
            ValsavioRestClient.get(this, Urls.SESSION_STATUS, new RequestParams(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                    Safety.doRun(new Safety.Fn() {
                        @Override
                        public void run() {
                            SessionStatus status = ValsavioRestClient.getGson().fromJson(responseString, SessionStatus.class);
                            // An inactive session logs the user out and restarts the app.
                            if (!status.response.active) {
                                UserSession.get().logout(MainActivityTablet.this, false);
                                Utils.restartApp(MainActivityTablet.this);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing without finishing, for example going to the background, sets the exit flag;
        // finishing clears it. onResume does not clear it.
        if (!isFinishing()) {
            getSharedPreferences(MainActivityTablet.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putBoolean("exit", true).apply();
        } else {
            getSharedPreferences(MainActivityTablet.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putBoolean("exit", false).apply();
        }
    }

    /**
     * Requests a new chart only when the date selection has changed; the sticky ShowProgress is
     * removed when the chart response arrives.
     */
    private void reloadChart(boolean forSimulator) {
        if (Utils.dateChanged) {
            UserData userData = EventBus.getDefault().getStickyEvent(UserData.class);
            BusProvider.get().postSticky(new Events.ShowProgress());
            if (userData != null)
                getChartData(userData, null, forSimulator, false);
        }
    }

    /**
     * Armed by the first back press and cleared 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;

    /**
     * Two back presses within 2000 ms perform the default back action. Example: presses at 0 ms
     * and 1500 ms exit; presses at 0 ms and 2500 ms each show the toast.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Utils.showToast(this, getString(R.string.press_twice_to_exit_message), 3);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ViewPager viewPager = findViewById(R.id.pager);
        // Pages are told apart by kind: a blocked page shifts the positions of those after it.
        Fragment page = viewPager.getAdapter() == null ? null : ((MainPageAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
        // The menu is rebuilt from scratch on each invalidation, so items from the previous page
        // do not remain.
        menu.clear();
        // The calendar menu shows only on the usage and simulator pages, and the energy type item
        // only on the usage page; the title is set before removal because findItem needs the item
        // present.
        if (page instanceof UsageFragment || page instanceof SimulatorFragment) {
            getMenuInflater().inflate(R.menu.menu_calendar, menu);
            menu.findItem(R.id.energy_type).setTitle(MainActivity.selectedEnergyType.shortCode);
            if (!(page instanceof UsageFragment)) {
                menu.removeItem(R.id.energy_type);
            }
        }
        // Returning true shows the menu, even when it has no items.
        return true;
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Opens the date picker; the new dates are applied in onResume through reloadChart.
            case R.id.calendar:
                startActivity(new Intent(MainActivityTablet.this, DatePickerActivity.class));
                return true;
            // Offers the energy types that the selected meter's meterObjects map to. A choice
            // updates the energy type, may force a yearly period, picks the page set and asks for
            // a chart through a RequestChartData event, which onEventMainThread(RequestChartData)
            // below turns into getChartData with the new meterObject.
            case R.id.energy_type:
                supportInvalidateOptionsMenu();
                UserData userData = BusProvider.get().getStickyEvent(UserData.class);

                if (userData != null) {
                    try {
                        final MeterPoint meterPoint = userData.response.meterPoints.get(Utils.getSelectedCounter());
                        final List<String> items = MainActivity.findObises(this, meterPoint.meterObjects);

                        // A meter with no matching energy types falls through to the default
                        // handling and shows no dialog.
                        if (items.isEmpty()) {
                            return super.onOptionsItemSelected(item);
                        }

                        // Stays -1 when the current energy type is not among the items, so no row
                        // is pre-checked.
                        int selected = -1;
                        for (int i = 0; i < items.size(); i++) {
                            if (MainActivity.selectedEnergyType == EnergyType.findObjectFromTextRes(this,
                                    items.get(i))) {
                                selected = i;
                                break;
                            }
                        }

                        new MaterialDialog.Builder(this)
                                .theme(Theme.LIGHT)
                                .title(R.string.choose_energy_type)
                                .items(items)
                                .itemsCallbackSingleChoice(selected, (dialog, itemView, which, text) -> {

                                    Safety.doRun(() -> {
                                        HashMap<String, String> postParams = new HashMap<>();
                                        // If the label maps to no energy type, postParams stays
                                        // empty and the chart request carries no meterObject,
                                        // because getChartData adds the default only when
                                        // postParams is null.
                                        MainActivity.selectedEnergyType = EnergyType.findObjectFromTextRes(MainActivityTablet.this, items.get(which));
                                        if (MainActivity.selectedEnergyType != null) {
                                            postParams.put("meterObject", MainActivity.selectedEnergyType.obis);
                                        }
                                        // The WYTWORZONA_ODDANA type switches the period to a
                                        // year.
                                        if (MainActivity.selectedEnergyType == EnergyType.WYTWORZONA_ODDANA) {
                                            Utils.DATE_TYPE = "YEAR";
                                        }

                                        BusProvider.get().post(new ChangeAlertVisibility());

                                        // Only POBRANA_A_PLUS can keep the simulator, and only for
                                        // tariffs outside MainActivity.TARIFFS; every other energy
                                        // type blocks it.
                                        if (MainActivity.selectedEnergyType == EnergyType.POBRANA_A_PLUS) {
                                            if (MainActivity.TARIFFS.contains(meterPoint.tariff)) {
                                                BusProvider.get().post(new BlockSimulator());
                                            } else {
                                                BusProvider.get().post(new UnblockChartAndSimulator());
                                            }
                                        } else {
                                            BusProvider.get().post(new BlockSimulator());
                                        }

                                        supportInvalidateOptionsMenu();

                                        // Requests a main chart rather than a simulator chart for
                                        // the new energy type.
                                        BusProvider.get().post(new RequestChartData(postParams, false));

                                    });

                                    return true;
                                }).show();

                        return true;
                    } catch (Throwable t) {
                        // A failure while building the dialog is logged, and the item still counts
                        // as handled.
                        t.printStackTrace();
                    }
                    return true;

                }

        }
        return super.onOptionsItemSelected(item);
    }

    public void onEventMainThread(Events.ReloadChart event) {
        // Reloads the main chart if the date selection has changed.
        reloadChart(false);
    }

    public void onEventMainThread(Events.ReloadChartForSimulator event) {
        // Same as above, but the result is posted as ChartDataForSimulator.
        reloadChart(true);
    }

    public void onEventMainThread(Events.ReloadUserData event) {
        // Refetches the user data without a chart; setAlertTab makes initApiData post SelectAlert
        // as soon as the data arrives.
        if (event.isWithProgress()) {
            showProgress(R.id.ddd);
        }
        initApiData(false, false, false, event.setAlertTab);
    }

    public void onEventMainThread(RequestChartData event) {
        // Ignored until sticky user data exists, since the meter id comes from it.
        UserData userData = BusProvider.get().getStickyEvent(UserData.class);

        if (userData != null) {
            getChartData(userData, event.getHashMap(), event.isForSimulator(), false);
        }
    }

    public void onEventMainThread(Events.SetTitleEvent event) {

    }

    /**
     * Fetches the message list from the given start time and hands it to
     * MyGcmListenerService.notify. For requests not triggered by GCM, it also calls the GCM
     * endpoint and logs the reply. The two requests are asynchronous and complete in no fixed
     * order.
     */
    public void onEventMainThread(GetMessageList messageList) {
        RequestParams params = new RequestParams();
        params.put("start", messageList.getMillis());

        if (!messageList.isFromGcm()) {
            ValsavioRestClient.get(getApplicationContext(), Urls.GCM, new RequestParams(), new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Timber.e(responseString);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Timber.e(responseString);
                }
            });
        }

        // Uses the application context for the request, not the activity.
        ValsavioRestClient.get(getApplicationContext(), Urls.MESSAGE_LIST, params,
                new BaseJsonHttpResponseHandler<MessageListResponse>() {
                    @Override
                    protected MessageListResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                        return ValsavioRestClient.getGson().fromJson(rawJsonData, MessageListResponse.class);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, MessageListResponse response) {
                        MyGcmListenerService.notify(MainActivityTablet.this, response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
                                          MessageListResponse errorResponse) {

                    }
                });
    }


}
