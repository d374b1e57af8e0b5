/*
 * Hosts the main tabbed screen: a ViewPager of pages fed by sticky bus events that this activity
 * posts after talking to the server. initApiData loads the user's meter points, or reuses the
 * sticky copy, then getChartData requests chart data for the selected point and posts it for the
 * pages. When the selection, tariff or energy type changes, a BlockSimulator,
 * BlockChartAndSimulator or UnblockChartAndSimulator event is posted, and its handler rebuilds the
 * tabs through initTabs. Shared state lives in Utils statics (selected counter, dates, DATE_TYPE),
 * in the static selectedEnergyType and in flags that are stamped onto the next chart result.
 * Notification intents, a one-time PPE notice, a session check on resume and double-back exit are
 * handled here as well.
 */
package pl.valsavio.mojlicznik.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import java.util.Arrays;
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
import pl.valsavio.mojlicznik.api.model.userdata.MeterObject;
import pl.valsavio.mojlicznik.api.model.userdata.MeterPoint;
import pl.valsavio.mojlicznik.api.model.userdata.Response;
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

public class MainActivity extends BaseActivity {

    /**
     * Tariff codes that take the simulator page away. After each user data load or meter point
     * change, the selected point's tariff is looked up here: a match posts BlockSimulator,
     * anything else posts UnblockChartAndSimulator.
     */
    static final List<String> TARIFFS = Arrays.asList("A0", "A21", "A23", "B11", "B21", "B22", "B23", "R", "12R", "C23", "C22B", "C12W", "C11O", "C22A", "C21", "C22C", "C12R", "C12O");
    /**
     * Energy type whose obis code is sent as meterObject when getChartData gets no parameter map.
     * It is static, so it is shared by every instance. It is reset to POBRANA_A_PLUS in onCreate
     * and when a notification switches meter point, and its shortCode titles the energy_type menu
     * item.
     */
    public static EnergyType selectedEnergyType;
    private PopupWindow ppePopup;
    /**
     * Tab titles keyed by pager position 0 to 3, filled in onCreate.
     */
    HashMap<Integer, String> titles = new HashMap<>();
    /**
     * Set when the selected meter point changes or user data is reused from the sticky copy. It is
     * copied onto the next successful ChartData through setCounterChanged and then cleared, so
     * only one chart carries it.
     */
    boolean counterChanged = false;
    /**
     * While true, the next successful chart response is posted as plain ChartData, without
     * cloneZones and even when forSimulator is set; it then turns false. The sticky path of
     * initApiData sets it back to true.
     */
    boolean loadingSimulatorFirstTime = true;

    /**
     * Tab position last chosen by the user, written by the tab listener. initTabs copies it before
     * it rebuilds the pager and selects it again afterwards, so a rebuilt pager returns to the
     * same tab.
     */
    int lastPosition = 0;

    /**
     * Reports the pager's current page index to BaseActivity.
     */
    @Override
    public int currentItem() {
        return ((ViewPager) findViewById(R.id.pager)).getCurrentItem();
    }

    /**
     * Page count of the current adapter. If the lookup throws, for example because no adapter is
     * set yet and getAdapter returns null, it falls back to 4, the number of titles put in
     * onCreate.
     */
    @Override
    public int pages() {
        try {
            return ((ViewPager) findViewById(R.id.pager)).getAdapter().getCount();
        } catch (Throwable throwable) {
            return 4;
        }
    }

    /**
     * Intents delivered to an already running instance, such as a tapped notification, go through
     * the same message handling as the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newMessage(intent);
    }

    /**
     * Routes a notification Message to its meter point in the sticky UserData. If the point is
     * already selected, the usage tab is shown and an alert is selected. Otherwise the point
     * becomes the selected one and its chart is reloaded. Nothing happens without a message,
     * without sticky UserData, when the message names no meter point, or when no point id matches.
     * Any exception is printed and then swallowed.
     */
    @SuppressWarnings("All")
    private void newMessage(Intent intent) {
        try {
            Message message = (Message) intent.getSerializableExtra("message");
            if (message == null) return;
            UserData userData = BusProvider.get().getStickyEvent(UserData.class);
            if (userData == null || message.meterPoint == null)
                return;
            List<MeterPoint> meterPoints = userData.response.meterPoints;
            // An empty meter point list blocks the chart and simulator pages; the loop below then
            // runs zero times.
            if (meterPoints.size() == 0) {
                BusProvider.get().post(new BlockChartAndSimulator());
            }
            for (int i = 0; i < meterPoints.size(); i++) {
                MeterPoint meterPoint = meterPoints.get(i);
                if (message.meterPoint.equals(meterPoint.id)) {
                    // Compares the matched index with the stored selection; for example, a message
                    // for the point at index 2 while index 0 is selected takes the switching
                    // branch.
                    if (i == Utils.getSelectedCounter()) {
                        // Removed, so that a later rebuild of the tabs does not go back to the alert.
                        intent.removeExtra("message");
                        Log.e("NewIntent", UserSession.get().isLogged(this) + "");
                        if (UserSession.get().isLogged(this)) {
                            TabLayout tabs = findViewById(R.id.tabs);
                            final ViewPager pager = findViewById(R.id.pager);
                            tabs.getTabAt(1).select();
                            // SelectAlert is posted 1000 ms after tab 1 is selected. The Handler
                            // is created on the main thread, so the post runs there.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BusProvider.get().post(new SelectAlert());
                                }
                            }, 1000l);
                        }
                    } else {
                        // A different point: the next chart result is flagged as a counter change,
                        // and the index is stored where Utils.getSelectedCounter reads it.
                        counterChanged = true;
                        Utils.setCurrentSelection(i);
                        UserData currentUserData = BusProvider.get().getStickyEvent(UserData.class);
                        if (currentUserData != null) {
                            meterPoint = currentUserData.response.meterPoints.get(Utils.getSelectedCounter());
                            // The tariff of the newly selected point decides whether the simulator
                            // page stays.
                            if (TARIFFS.contains(meterPoint.tariff)) {
                               BusProvider.get().post(new BlockSimulator());
                            }else{
                                BusProvider.get().post(new UnblockChartAndSimulator());
                            }
                        }
                        // Clearing the extra is guarded on its own, so a failure there still lets
                        // the energy type reset and the reload below run.
                        try{
                            intent.removeExtra("message");
                        }catch (Throwable tt){
                            tt.printStackTrace();
                        }
                        selectedEnergyType = EnergyType.POBRANA_A_PLUS;
                        supportInvalidateOptionsMenu();
                        // Reuses the sticky UserData: no server call for user data, only a new
                        // chart request, and no alert tab.
                        initApiData(true, true, false, false);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the toolbar, the tabs and the first data load. Without a logged-in session the
     * activity is finished and Utils.restartApp is called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedEnergyType = EnergyType.POBRANA_A_PLUS;
        setContentView(R.layout.app_bar_main);
        Log.e("NewIntentOnCreate", UserSession.get().isLogged(this) + "");
        if (!UserSession.get().isLogged(this)) {
            finish();
            Utils.restartApp(this);
        }
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_menu_24dp);
        setSupportActionBar(toolbar);
        // The progress view ddd stays up until the user data response or the chart response calls
        // hideProgress.
        showProgress(R.id.ddd);
        toolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Runs before initApiData below, because the chart request reads the Utils date fields.
        Utils.initDates();

        // The navigation icon opens a single-choice list of meter points. Each point is labelled
        // by name, else dev, else id. Points flagged sync are skipped; the UserData posted by
        // initApiData already has them removed, so a list position equals an index into
        // meterPoints, which onSelection relies on.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserData userData = BusProvider.get().getStickyEvent(UserData.class);
                if (userData == null) return;
                List<MeterPoint> meterPoints = userData.response.meterPoints;
                final List<String> names = new ArrayList<>();
                for (MeterPoint meterPoint : meterPoints) {
                    String meterPointName = meterPoint.name;
                    if (StringUtils.isEmpty(meterPointName)) {
                        meterPointName = meterPoint.dev;
                        if (StringUtils.isEmpty(meterPointName)) {
                            meterPointName = meterPoint.id;
                        }
                    }
                    if(!meterPoint.sync){
                        names.add(meterPointName);
                    }

                }
                // With no names, the dialog shows the empty-list title. The current selection is
                // preselected.
                new MaterialDialog.Builder(MainActivity.this)
                        .title(names.size() > 0 ? R.string.dialog_counters : R.string.dialog_counters_empty)
                        .items(names.toArray(new String[names.size()]))
                        .theme(Theme.LIGHT)
                        .itemsCallbackSingleChoice(Utils.getSelectedCounter(), new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (which != Utils.getSelectedCounter()) {
                                    counterChanged = true;
                                }
                                Utils.setCurrentSelection(which);
                                UserData userData = BusProvider.get().getStickyEvent(UserData.class);
                                if (userData != null) {
                                    MeterPoint meterPoint = userData.response.meterPoints.get(Utils.getSelectedCounter());
                                    if (TARIFFS.contains(meterPoint.tariff)) {
                                        BusProvider.get().post(new BlockSimulator());
                                    }else{
                                        BusProvider.get().post(new UnblockChartAndSimulator());
                                    }
                                }
                                supportInvalidateOptionsMenu();
                                initApiData(true, true, false, false);
                                return true;
                            }
                        }).show();
            }
        });
        titles.put(0, getString(R.string.title_counter));
        titles.put(1, getString(R.string.title_usage));
        titles.put(2, getString(R.string.title_simulator));
        titles.put(3, getString(R.string.title_my_account));
        setTitle("");
        // Tabs and user data are loaded on a fresh start and after recreation alike: a new pager has
        // no adapter, and a restored process has no sticky events.
        initTabs(new MainPageAdapter(this, getSupportFragmentManager(), landscape));
        // Fetches user data from the server (fromSticky is false) and then its chart data, without
        // the alert tab.
        initApiData(true, false, true, false);
        // The PPE notice is shown unless its negative button once stored false; with no stored
        // value it is shown.
        if (getSharedPreferences(MainActivity.class.getCanonicalName(), Context.MODE_PRIVATE).getBoolean("showPpeMessage", true)) {
            showPpeMessage();
        }
    }

    /**
     * Installs an adapter on the pager, connects tabs and pager both ways, sets the custom tab
     * views and restores the previous tab. It is called from onCreate and from every block or
     * unblock handler, so each call replaces the whole page set.
     */
    private void initTabs(MainPageAdapter adapter) {
        final TabLayout tabs = findViewById(R.id.tabs);
        final ViewPager pager = findViewById(R.id.pager);
        // Captured before setAdapter and the selects below, because selecting tabs fires
        // onTabSelected, which overwrites lastPosition.
        int tempLastPosition = lastPosition;
        pager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one alive, which covers every page of
        // a four-page adapter.
        pager.setOffscreenPageLimit(4);
        // The listeners of an earlier adapter go first, so that they do not pile up.
        pager.clearOnPageChangeListeners();
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.setupWithViewPager(pager);
        final TabLayout.ViewPagerOnTabSelectedListener viewPagerOnTabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(pager);
        // The custom listener forwards to a ViewPagerOnTabSelectedListener so the pager follows
        // the tabs. It adds bookkeeping and cleanup on every selection, unselection and
        // reselection.
        tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                lastPosition = tab.getPosition();
                pager.setCurrentItem(tab.getPosition(), true);
                viewPagerOnTabSelectedListener.onTabSelected(tab);
                supportInvalidateOptionsMenu();
                EventBus.getDefault().post(new ScrollToTop());
                EventBus.getDefault().post(new HideAllPopups());
                if (isKeyboardVisible()) {
                    Utils.hideSoftKeyboard(MainActivity.this);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                viewPagerOnTabSelectedListener.onTabUnselected(tab);
                EventBus.getDefault().post(new ScrollToTop());
                EventBus.getDefault().post(new HideAllPopups());
                if (isKeyboardVisible()) {
                    Utils.hideSoftKeyboard(MainActivity.this);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                lastPosition = tab.getPosition();
                viewPagerOnTabSelectedListener.onTabReselected(tab);
                EventBus.getDefault().post(new ScrollToTop());
                EventBus.getDefault().post(new HideAllPopups());
                if (isKeyboardVisible()) {
                    Utils.hideSoftKeyboard(MainActivity.this);
                }
            }
        });
        // Custom views can be set only now, after setupWithViewPager has created one tab per
        // adapter page.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).setCustomView(adapter.getTabView(i));
        }
        // Selecting 1 and then 0 makes tab 0 go through onTabSelected as a real change, whichever
        // tab was selected before, so its side effects always run.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        // Restores the tab held before the rebuild. If it was 3 and the new adapter has three
        // pages, tab 2 is selected first: after BlockSimulator removes index 2, the page from
        // position 3 sits at position 2.
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                Log.e("MainActivity", "lastPosition " + lastPosition + " tempLastPosition " + tempLastPosition);
                if (tempLastPosition == 3 && adapter.fragments.size() == 3) {
                    Log.e("MainActivity", "specialCase lastPosition " + lastPosition + " tempLastPosition " + tempLastPosition);
                    tabs.getTabAt(2).select();
                }
                tabs.getTabAt(tempLastPosition).select();
            }
        });
        // Leaving from position 2 or 3 before the rebuild posts SelectAlertPpe.
        if (tempLastPosition == 3 || tempLastPosition == 2) {
            BusProvider.get().post(new SelectAlertPpe());
        }
        // A message still pending on the launch intent is handled once the tabs exist. Its
        // branches remove the extra, so later rebuilds skip it.
        if(getIntent().hasExtra("message")){
            newMessage(getIntent());
        }
    }



    /**
     * Three-page set: the page and icon at index 2, the position titled simulator in onCreate, are
     * removed.
     */
    public void onEventMainThread(BlockSimulator e) {
        MainPageAdapter adapter = new MainPageAdapter(this, getSupportFragmentManager(), landscape);
        adapter.fragments.remove(2);
        adapter.imageResId.remove(2);
        initTabs(adapter);
    }

    /**
     * Two-page set. The removals go from high to low so that lower indices do not shift: [0,1,2,3]
     * becomes [0,1,3] and then [0,3]. Page 0 is then swapped for CounterNoPpeFragment while its
     * icon stays.
     */
    public void onEventMainThread(BlockChartAndSimulator e) {
        MainPageAdapter adapter = new MainPageAdapter(this, getSupportFragmentManager(), landscape);
        adapter.fragments.remove(2);
        adapter.imageResId.remove(2);
        adapter.fragments.remove(1);
        adapter.imageResId.remove(1);
        adapter.fragments.remove(0);
        adapter.fragments.add(0, new CounterNoPpeFragment());
        initTabs(adapter);
    }

    /**
     * Restores the full page set.
     */
    public void onEventMainThread(UnblockChartAndSimulator e) {
        initTabs(new MainPageAdapter(this, getSupportFragmentManager(), landscape));
    }

    /**
     * Two paths. With fromSticky, the sticky UserData is reused: the title is updated, the data is
     * reposted, both chart flags are set, and chart data is requested whatever withChartData says.
     * Otherwise user data is fetched from the server, sync points are dropped, it is checked for
     * warnings, posted sticky, and the tabs are adjusted. Chart data is then requested only when
     * withChartData is true.
     */
    private void initApiData(final boolean withChartData, boolean fromSticky, final boolean showProgress, final boolean setAlertTab) {
        if(fromSticky) {
            UserData userData = BusProvider.get().getStickyEvent(UserData.class);
            TextView tvTitle = Utils.id(this, R.id.tb_title);
            tvTitle.setText(Utils.getMetricPointName(userData));
            // Reposting makes subscribers to UserData receive the same data again.
            BusProvider.get().postSticky(userData);
            supportInvalidateOptionsMenu();
            counterChanged = true;
            loadingSimulatorFirstTime = true;
            getChartData(userData, null,false, setAlertTab);
        }else{
            ValsavioRestClient.get(this, Urls.USER_DATA, new RequestParams(), new BaseJsonHttpResponseHandler<UserData>() {
                @Override
                protected UserData parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                    return ValsavioRestClient.getGson().fromJson(rawJsonData, UserData.class);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, UserData response) {
                    hideProgress(R.id.ddd);
                    // A response that parses to null restarts the app.
                    if (response == null) {
                        Utils.restartApp(MainActivity.this);
                        return;
                    }
                    int size = response.response.meterPoints.size();
                    boolean noCounters = false;
                    // Walks backwards so a removal never shifts an index that is still to be
                    // visited. For example, with sync at 0 and 2 of three points, index 2 goes
                    // first, then 0, and the point from index 1 remains.
                    for (int i = size-1; i>=0;i--) {
                        if(response.response.meterPoints.get(i).sync){
                            response.response.meterPoints.remove(i);
                        }
                    }
                    if (response.response.meterPoints.size() == 0) {
                        noCounters = true;
                    }
                    final String warning = response.warning;
                    final String error = response.error;
                    // A non-empty error or warning restarts the app and shows the error, or else
                    // the warning, as a toast.
                    if (!StringUtils.isEmpty(warning) || !StringUtils.isEmpty(error)) {
                        Utils.restartApp(MainActivity.this);
                        Utils.showToast(MainActivity.this, !StringUtils.isEmpty(error) ? error : warning, 6);
                    } else {
                        supportInvalidateOptionsMenu();
                        // Posted sticky before the tab events and the chart request, so anything
                        // that reads UserData from then on sees the filtered list.
                        EventBus.getDefault().postSticky(response);
                        if (noCounters) {
                            BusProvider.get().post(new BlockChartAndSimulator());
                        } else {
                            // The stored selection indexes the filtered list, so it must be below
                            // its size.
                            MeterPoint meterPoint = response.response.meterPoints.get(Utils.getSelectedCounter());
                            if (TARIFFS.contains(meterPoint.tariff)) {
                                BusProvider.get().post(new BlockSimulator());
                            }else{
                                BusProvider.get().post(new UnblockChartAndSimulator());
                            }
                            TextView tvTitle = Utils.id(MainActivity.this, R.id.tb_title);
                            tvTitle.setText(Utils.getMetricPointName(response));
                            // Without a chart request, SelectAlert is posted here; with one,
                            // getChartData posts it after the chart arrives.
                            if (!withChartData && setAlertTab) {
                                EventBus.getDefault().post(new SelectAlert());
                            }
                            if (withChartData) {
                                getChartData(response, null,false, setAlertTab);
                            }
                        }
                    }
                }

                // Any failure of the user data request logs the raw body and restarts the app.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, UserData errorResponse) {
                    Log.e(MainActivity.class.getCanonicalName(), "UserData error " + rawJsonData);
                    Utils.restartApp(MainActivity.this);
                }
            });
        }
    }

    /**
     * Builds and sends the chart request for the selected meter point. The dates come from
     * Utils.DATE_TYPE: DAY, WEEK, MONTH or YEAR select the matching Utils helper, and any other
     * value leaves both dates at 0. The comparison date is sent only when comparison is checked. A
     * given map supplies the extra parameters; without one, meterObject comes from
     * selectedEnergyType. loadingNewChart is true from here until a response arrives.
     */
    @SuppressWarnings("All")
    void getChartData(final UserData userData, HashMap<String, String> hashMap, final boolean forSimulator, final boolean setAlertTab) {
        ValsavioRestClient.loadingNewChart = true;
        RequestParams requestParams = new RequestParams();
        DateTime dateTime = null;
        long mainChartDate = 0;
        long comparisonChartDate = 0;
        switch (Utils.DATE_TYPE){
            case "DAY":
                dateTime = Utils.day(Utils.dayOfMonth, Utils.monthOfYear, Utils.year);
                mainChartDate = dateTime.getMillis();
                if(Utils.comparisonDateChecked) {
                    // The comparison date is computed only when comparison is checked. Otherwise
                    // comparisonChartDate stays 0 and its parameter is left out below.
                    comparisonChartDate = Utils.day(Utils.compDayOfMonth, Utils.compMonthOfYear, Utils.compYear).getMillis();
                }
                Log.e("MainActivity", "onResume date day" + Utils.DATE_TYPE + " " + new DateTime(mainChartDate));
                Log.e("MainActivity", "onResume date day2" + Utils.DATE_TYPE + " " + new DateTime(1427666400000l));
                break;
            case "WEEK":
                dateTime = Utils.week(Utils.dayOfMonth, Utils.monthOfYear, Utils.year);
                mainChartDate = dateTime.getMillis();
                if(Utils.comparisonDateChecked) {
                    comparisonChartDate = Utils.week(Utils.compDayOfMonth, Utils.compMonthOfYear, Utils.compYear).getMillis();
                }
                Log.e("MainActivity", "onResume date week" + Utils.DATE_TYPE + " " + new DateTime(mainChartDate));
                Log.e("MainActivity", "onResume date week2" + Utils.DATE_TYPE + " " + new DateTime(1427065200000l));
                break;
            case "MONTH":
                mainChartDate = Utils.month(Utils.monthOfYear, Utils.year).getMillis();
                if(Utils.comparisonDateChecked) {
                    comparisonChartDate = Utils.month(Utils.compMonthOfYear, Utils.compYear).getMillis();
                }
                break;
            case "YEAR":
                mainChartDate = Utils.year(Utils.year).getMillis();
                if(Utils.comparisonDateChecked) {
                    comparisonChartDate = Utils.year(Utils.compYear).getMillis();
                }
                Log.e("MainActivity", "onResume date year" + Utils.DATE_TYPE + " " + new DateTime(Utils.year(Utils.year)));
                break;
        }
        Response response = userData.response;
        int selectedCounter = Utils.getSelectedCounter();

        // Without meter points no request is sent.
        if(response.meterPoints == null || response.meterPoints.isEmpty()){
            return;
        }
        // The selected counter must be a valid index into meterPoints.
        requestParams.put("meterPoint", response.meterPoints.get(selectedCounter).id);
        requestParams.put("mainChartDate", String.valueOf(mainChartDate));
        requestParams.put("type", Utils.DATE_TYPE);
        if (Utils.comparisonDateChecked) {
            requestParams.put("comparisonChartDate", String.valueOf(comparisonChartDate));
        }
        // A map replaces the default meterObject entirely. If the energy type dialog found no
        // type, its map is empty and no meterObject is sent.
        if (hashMap != null) {
            for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                requestParams.put(entry.getKey(), entry.getValue());
            }
        } else {
            requestParams.put("meterObject", selectedEnergyType.obis);
        }
        ValsavioRestClient.get(this, Urls.CHART_DATA, requestParams, new BaseJsonHttpResponseHandler<ChartData>() {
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
                        // A body without a response is read again as EmailChange; BadChartResponse
                        // is posted only when it carries a warning or an error.
                        if(chartData.getResponse() == null){
                            EmailChange emailChange = ValsavioRestClient.getGson().fromJson(rawJsonResponse, EmailChange.class);
                            if (!StringUtils.isEmpty(emailChange.warning) || !StringUtils.isEmpty(emailChange.error)) {
                                BusProvider.get().post(new BadChartResponse(emailChange));
                            }
                        }else{
                            // The date and counter change flags are stamped onto this chart and
                            // cleared below, so each change is reported on exactly one result.
                            chartData.setDateChanged(Utils.dateChanged);
                            chartData.setCounterChanged(counterChanged);
                            // After the first load, zones are cloned from the main chart, and
                            // simulator requests are posted wrapped in ChartDataForSimulator so
                            // they reach a different event type.
                            if(loadingSimulatorFirstTime){
                                BusProvider.get().postSticky(chartData);
                                loadingSimulatorFirstTime = false;
                            } else{
                                Utils.cloneZones(chartData.getResponse().getMainChart());
                                BusProvider.get().postSticky(forSimulator ? new ChartDataForSimulator(chartData) : chartData);
                            }
                            counterChanged = false;
                            Utils.dateChanged = false;
                            // Clears the sticky ShowProgress posted by reloadChart and tells pages
                            // to hide their progress.
                            BusProvider.get().removeStickyEvent(Events.ShowProgress.class);
                            BusProvider.get().post(new Events.HideProgress());
                            if(setAlertTab) {
                                EventBus.getDefault().post(new SelectAlert());
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, ChartData errorResponse) {
                hideProgress(R.id.ddd);
                BusProvider.get().removeStickyEvent(Events.ShowProgress.class);
                BusProvider.get().post(new Events.HideProgress());
                Utils.dateChanged = false;
                ValsavioRestClient.loadingNewChart = false;
                BusProvider.get().post(forSimulator ? new ChartDataForSimulator(new ChartData()) : new ChartData());
            }
        });
    }

    /**
     * Fetches the PPE notice and shows it only when its text is non-empty. The positive button
     * keeps it showing on later launches; the negative one stores false, so onCreate stops asking.
     * A failure only prints the stack trace.
     */
    private void showPpeMessage() {
        ValsavioRestClient.get(this, Urls.PPE_MESSAGE, new RequestParams(), new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                throwable.printStackTrace();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                PpeMessageResponse response = ValsavioRestClient.getGson().fromJson(responseString, PpeMessageResponse.class);
                if (!StringUtils.isEmpty(response.text)) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.ppe_message_title)
                            .theme(Theme.LIGHT)
                            .content(response.text)
                            .negativeText(R.string.ppe_massage_btn_no_more)
                            .positiveText(R.string.ppe_message_btn_ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    getSharedPreferences(MainActivity.class.getCanonicalName(), MODE_PRIVATE).edit().putBoolean("showPpeMessage", true).apply();
                                    dialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    getSharedPreferences(MainActivity.class.getCanonicalName(), MODE_PRIVATE).edit().putBoolean("showPpeMessage", false).apply();
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            reloadChart(false);

        }catch (Exception e){
            e.printStackTrace();
        }
        if (getSharedPreferences(MainActivity.class.getCanonicalName(), MODE_PRIVATE).getBoolean("exit", false)) {
            ValsavioRestClient.get(this, Urls.SESSION_STATUS, new RequestParams(), new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final String responseString) {
                    Safety.doRun(new Safety.Fn() {
                        @Override
                        public void run() {
                            SessionStatus sessionStatus = ValsavioRestClient.getGson().fromJson(responseString, SessionStatus.class);
                            if (!sessionStatus.response.active) {
                                UserSession.get().logout(MainActivity.this, false);
                                Utils.restartApp(MainActivity.this);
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
        if (!isFinishing()) {
            getSharedPreferences(MainActivity.class.getCanonicalName(), MODE_PRIVATE).edit().putBoolean("exit", true).apply();
        } else {
            getSharedPreferences(MainActivity.class.getCanonicalName(), MODE_PRIVATE).edit().putBoolean("exit", false).apply();
        }
    }

    /**
     * Does nothing unless Utils.dateChanged is set. Otherwise it posts a sticky ShowProgress,
     * which the chart response handlers remove, and requests the chart when sticky UserData
     * exists.
     */
    private void reloadChart(boolean forSimulator) {
        if(Utils.dateChanged){
            UserData userData = EventBus.getDefault().getStickyEvent(UserData.class);
            BusProvider.get().postSticky(new Events.ShowProgress());

            if (userData != null) {
                getChartData(userData, null, forSimulator, false);
            }

        }
    }

    /**
     * True for 2000 ms after a first back press; a second press within that window leaves the
     * screen.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Utils.showToast(this, getString(R.string.press_twice_to_exit_message), 3);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        ViewPager pager = findViewById(R.id.pager);
        // Pages are told apart by kind: a blocked page shifts the positions of those after it.
        Fragment page = pager.getAdapter() == null ? null : ((MainPageAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        menu.clear();
        if (page instanceof UsageFragment || page instanceof SimulatorFragment) {
            getMenuInflater().inflate(R.menu.menu_calendar, menu);
            menu.findItem(R.id.energy_type).setTitle(selectedEnergyType.shortCode);
            if (!(page instanceof UsageFragment)) {
                menu.removeItem(R.id.energy_type);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.calendar) {
            startActivity(new Intent(this, DatePickerActivity.class));
            return true;
        }
        if (id == R.id.energy_type) {
            supportInvalidateOptionsMenu();
            UserData userData = BusProvider.get().getStickyEvent(UserData.class);
            try {
                if (userData != null) {
                    final MeterPoint meterPoint = userData.response.meterPoints.get(Utils.getSelectedCounter());
                    final List<String> meterObjects = findObises(this, meterPoint.meterObjects);
                    // With no recognized energy types, the click falls through to the default
                    // handling.
                    if(meterObjects.isEmpty()){
                        return super.onOptionsItemSelected(item);
                    }
                    int currentSelection = -1;
                    // Matches by display name. For example, if the second name maps to
                    // selectedEnergyType, 1 is preselected.
                    for (int i = 0; i < meterObjects.size(); i++) {
                        if (selectedEnergyType == EnergyType.findObjectFromTextRes(this, meterObjects.get(i))) {
                            currentSelection = i;
                            break;
                        }
                    }
                    new MaterialDialog.Builder(this)
                            .theme(Theme.LIGHT)
                            .title(R.string.choose_energy_type)
                            .items(meterObjects)
                            .itemsCallbackSingleChoice(currentSelection,
                                    (dialog, view, which, text) -> {
                                        Safety.doRun(() -> {
                                            HashMap<String, String> hashMap = new HashMap<>();
                                            EnergyType energyType = EnergyType.findObjectFromTextRes(MainActivity.this, meterObjects.get(which));
                                            selectedEnergyType = energyType;
                                            if (energyType != null) {
                                                hashMap.put("meterObject", energyType.obis);
                                            }
                                            if(selectedEnergyType == EnergyType.WYTWORZONA_ODDANA){
                                                Utils.DATE_TYPE = "YEAR";
                                            }
                                            BusProvider.get().post(new ChangeAlertVisibility());
                                            if(selectedEnergyType == EnergyType.POBRANA_A_PLUS) {
                                                if (TARIFFS.contains(meterPoint.tariff)) {
                                                    BusProvider.get().post(new BlockSimulator());
                                                }else{
                                                    BusProvider.get().post(new UnblockChartAndSimulator());
                                                }
                                            } else {
                                                BusProvider.get().post(new BlockSimulator());
                                            }

                                            supportInvalidateOptionsMenu();
                                            BusProvider.get().post(new RequestChartData(hashMap, false));
                                        });
                                        return true;
                                    }).show();
                    return true;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns meter objects into display names of their energy types. Objects whose obis matches no
     * EnergyType are skipped, so list positions can differ from meterObjects positions; callers
     * therefore map a name back with findObjectFromTextRes.
     */
    public static List<String> findObises(Context context, List<MeterObject> meterObjects) {
        List<String> names = new ArrayList<>();
        for (MeterObject meterObject : meterObjects) {
            EnergyType energyType = EnergyType.findObjectFromObisText(meterObject.obis);
            if (energyType != null) {
                names.add(context.getString(energyType.textRes));
            }
        }
        return names;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Events.ReloadChart event) {
        reloadChart(false);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Events.ReloadChartForSimulator event) {
        reloadChart(true);
    }

    /**
     * Optionally shows progress, then reloads user data from the server without chart data. The
     * alert tab flag makes the success path post SelectAlert directly.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Events.ReloadUserData event) {

        if(event.isWithProgress()){
            showProgress(R.id.ddd);
        }

        initApiData(false,false, false, event.setAlertTab);

    }

    @SuppressWarnings("unused")
    public void onEventMainThread(Events.SetTitleEvent event) {
    }

    /**
     * Requests the chart with the event's parameters and simulator flag; the event is ignored
     * without sticky UserData.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(final RequestChartData event) {
        UserData userData = BusProvider.get().getStickyEvent(UserData.class);
        if (userData != null) {
            getChartData(userData, event.getHashMap(), event.isForSimulator(), false);
        }
    }

    /**
     * Unless the event comes from GCM, the GCM endpoint is also called with empty parameters and
     * its response is logged either way. The message list is then fetched from the event's start
     * millis and handed to MyGcmListenerService.notify; a failed list request is ignored.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(GetMessageList e) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("start",e.getMillis());
        if(!e.isFromGcm()) {
            ValsavioRestClient.get(this.getApplicationContext(), Urls.GCM, new RequestParams(), new TextHttpResponseHandler() {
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
        ValsavioRestClient.get(this.getApplicationContext(), Urls.MESSAGE_LIST, requestParams, new BaseJsonHttpResponseHandler<MessageListResponse>() {
            @Override
            protected MessageListResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                return ValsavioRestClient.getGson().fromJson(rawJsonData, MessageListResponse.class);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, MessageListResponse response) {
                MyGcmListenerService.notify(MainActivity.this,  response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, MessageListResponse errorResponse) {
            }
        });
    }
}
