/*
 * Static helpers for number formatting, a selected date shared across the app, dialogs, toasts and
 * chart data. The date lives in mutable static fields: initDates resets it to today, moveDateBack
 * and moveDateForward step it by the unit in DATE_TYPE, and getTitleDateString reads it with the
 * comparison fields to build a screen title. The selected counter index is kept in memory and in
 * SharedPreferences, and getMetricPointName uses it to pick a MeterPoint. init must run before
 * translateMonthName is used, because the month map starts empty and MONTH titles call toLowerCase
 * on the name it returns.
 */
package pl.valsavio.mojlicznik.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import pl.valsavio.mojlicznik.ValsavioApp;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.BaseActivity;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.model.chartdata.MainChart;
import pl.valsavio.mojlicznik.api.model.userdata.MeterPoint;
import pl.valsavio.mojlicznik.api.model.userdata.UserData;

public class Utils {

    /**
     * Log tag used by logLargeString for every chunk it writes.
     */
    static final String TAG = "VALSAVIO_LOGGER";

    public static final String hourFormat = "dd-MM-yyyy      HH:mm";
    public static final String dateFormat = "dd.MM.yyyy";

    /**
     * Format for use as title of Year values.
     */
    public static final String yearFormat = "yyyy";

    /**
     * DecimalFormat which is used to output with one decimal digit.
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("0.#");

    /**
     * DecimalFormat which is used to output with more than one decimal digit.
     */
    public static DecimalFormat decimalFormatWithPrecision = new DecimalFormat("0.0000#");

    static {
        // DOWN truncates toward zero, so 2.37 shows as "2.3" and -2.37 as "-2.3", never rounded
        // up; only decimalFormat gets this mode, and decimalFormatWithPrecision keeps
        // DecimalFormat's default HALF_EVEN.
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
    }


    /*
    Formatuje float i zostawia jedna liczbe po przecinku
     */
    public static String format(float x) {
        // Formatted from the float's own decimal digits: widened to a double, 0.7f is 0.6999999...
        // and DOWN would cut it to 0.6.
        String format = decimalFormat.format(new BigDecimal(Float.toString(x)));
        // Removes any trailing '.' and then any trailing ',' so a separator left with no digits
        // after it is dropped, whichever separator the locale uses.
        return StringUtils.stripEnd(StringUtils.stripEnd(format, "."), ",");
    }

    public static String floatToString(float x) {
        // The pattern always prints four fraction digits and at most five; the float is widened to
        // double first, so 1.5f gives "1.5000".
        return decimalFormatWithPrecision.format(x);
    }

    public static String doubleToString(double x) {
        return decimalFormatWithPrecision.format(x);
    }

    /*
   Formatuje float podanym formatem i usuwa koncowy separator dziesietny
    */
    public static String format(DecimalFormat format, float x) {
        // Uses the caller's format with its own pattern and rounding mode, then strips a dangling
        // separator the same way as format(float).
        String f = format.format(x);
        return StringUtils.stripEnd(StringUtils.stripEnd(f, "."), ",");
    }

    public static String format(double x) {
        // Unlike the float overload there is no BigDecimal step here: the double value itself goes
        // through the DOWN truncation.
        String format = decimalFormat.format(x);
        return StringUtils.stripEnd(StringUtils.stripEnd(format, "."), ",");
    }

    /**
     * Selected date, set to today when the class loads; initDates resets it and
     * moveDateBack/moveDateForward write new values.
     */
    public static int year = DateTime.now().getYear();
    public static int dayOfMonth = DateTime.now().getDayOfMonth();
    public static int monthOfYear = DateTime.now().getMonthOfYear();



    /**
     * Comparison date, also today at class load; in this file it is only read, by the comparison
     * branch of getTitleDateString.
     */
    public static int compYear = DateTime.now().getYear();
    public static int compDayOfMonth = DateTime.now().getDayOfMonth();
    public static int compMonthOfYear = DateTime.now().getMonthOfYear();

    /**
     * When true, getTitleDateString builds a two-date comparison title; initDates sets it to
     * false.
     */
    public static boolean comparisonDateChecked;


    /**
     * The switches in this file recognise only "DAY", "WEEK", "MONTH" and "YEAR"; initDates sets
     * it back to "MONTH".
     */
    public static String DATE_TYPE = "MONTH";

    /**
     * This file only ever sets it to true, in initDates and after each date move; nothing here
     * resets it.
     */
    public static boolean dateChanged = false;

    /*
    Mapy nazw miesiecy
     */
    static HashMap<Integer, String> monthsNames = new LinkedHashMap<>();
    /**
     * Index into the user's meter point list; it is persisted under the key "currentSelection" in
     * preferences named after this class.
     */
    private static int currentSelection = 0;

    public static int getSelectedCounter() {
        return currentSelection;
    }

    /*
    Ustawienie wybranego licznika
     */
    public static void setCurrentSelection(int cid) {
        currentSelection = cid;

        // Needs ValsavioApp.me to be set; apply() updates the in-memory preferences at once and
        // writes to disk in the background.
        ValsavioApp.me.getSharedPreferences(Utils.class.getCanonicalName(), Context.MODE_PRIVATE).edit().putInt("currentSelection", currentSelection).apply();
    }

    /*
    Loguje dlugi tekst w kawalkach po 3000 znakow
     */
    public static void logLargeString(String str) {
        // Splits recursively: a 7000-character string is logged as 3000, 3000 and 1000 characters,
        // in order.
        if (str.length() > 3000) {
            Log.i(TAG, str.substring(0, 3000));
            logLargeString(str.substring(3000));
        } else {
            Log.i(TAG, str);
        }
    }


    /**
     * finds view in container with specified id and cast it to concrete class
     *
     * @param container
     * @param id        of searched view
     * @param <T>       class which child of <code>View</code>
     * @return view with specified id
     * @throws ClassCastException when cast to concrete class failed
     */
    public static <T extends View> T id(View container, int id) {
        // findViewById returns null when no view under the container has this id.
        return container.findViewById(id);
    }

    /**
     * finds view in container with specified id and cast it to concrete class
     *
     * @param container
     * @param id        of searched view
     * @param <T>       class which child of <code>View</code>
     * @return view with specified id
     * @throws ClassCastException when cast to concrete class failed
     */
    public static <T extends View> T id(Activity container, int id) {
        return container.findViewById(id);
    }



    public static void showRegulationsDialog(Context context, String regulationsUrl) {
        // The WebView is handed to the dialog as its custom view, but the URL is loaded only once
        // the dialog is shown.
        WebView wv = new WebView(context);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default client returns false here, so links open inside this WebView rather
                // than in another app.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {


            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            }
        });



        // The true flag passed to customView wraps the WebView in a scroll view inside the dialog.
        new MaterialDialog.Builder(context)
                .title(R.string.dialog_regulations_title)
                .customView(wv, true)
                .theme(Theme.LIGHT)

                .showListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // getCustomView returns the WebView passed to customView above, so the
                        // cast matches.
                        WebView webView = ((WebView) ((MaterialDialog) dialog).getCustomView());
                        if (webView != null) {
                            // JavaScript and UTF-8 default encoding are set before loadUrl so that
                            // they already apply to the first page load.
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setDefaultTextEncodingName("utf-8");
                            webView.loadUrl(regulationsUrl);
                        }
                    }
                })

                .positiveText(R.string.ok)
                .show();
    }

    /*
    Wyswietlenie feedbacku sposrod aplikacji
     */
    public static void showToast(Context ctx, String msg, int duration) {
        try {
            // duration nie jest uzywane
            int millis = msg.length()>300?8000:4000;

            // With 4000 ms and a 1000 ms interval, onTick re-queues the same short toast about
            // once a second and onFinish once more, so the message stays visible longer; texts
            // over 300 characters get 8000 ms.
            new CountDownTimer(millis, 1000 /* Interval */) {
                public void onTick(long millisUntilFinished) {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }

                public void onFinish() {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }

            }.start();
        } catch (Throwable e) {
            // Building a CountDownTimer on a thread without a Looper throws; the catch only prints
            // the stack trace, so no toast appears.
            e.printStackTrace();
        }
    }

    /*
    Otwarcie adresu w przegladarce
    */
    public static void showUrl(Context ctx, String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // startActivity throws ActivityNotFoundException when no installed app can view this URI.
        ctx.startActivity(myIntent);
    }

    /**
     * Sprawdza poprawność podanego emaila
     *
     * @param target adres e-mail
     * @return true jeśli jest zgodny z wzorcem
     */
    public static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the pattern matcher.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


    /**
     * Ukrywa wirtualną klawiaturę
     */
    public static void hideSoftKeyboard(Activity ctx) {
        if (ctx == null)
            return;
        // When nothing has focus there is no window token to use, and the keyboard is left as it
        // is.
        View view = ctx.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*
    Poczatek podanego dnia.
     */
    public static DateTime day(int day, int month, int year) {
        // withHourOfDay(23) is undone by withMillisOfDay(0), so the result is midnight in the
        // default zone: day(15, 3, 2024) gives 2024-03-15T00:00; a day past the month's end makes
        // Joda throw.
        return DateTime.now().withYear(year).withMonthOfYear(month).withDayOfMonth(day).withHourOfDay(23)
                .withSecondOfMinute(0).withMillisOfDay(0).withMillisOfSecond(0);
    }

    /*
 Poczatek pierwszego dnia podanego roku.
  */
    public static DateTime year(int year) {
        // Same construction as day(): midnight on 1 January of the given year.
        return DateTime.now().withYear(year).withMonthOfYear(1).withDayOfMonth(1).withHourOfDay(23)
                .withSecondOfMinute(0).withMillisOfDay(0).withMillisOfSecond(0);
    }


    /*
Poczatek pierwszego dnia podanego miesiaca.
 */
    public static DateTime month(int month, int year) {
        // Midnight on the 1st, so month steps never hit a shorter month's end: 31 March moves back
        // to 1 February.
        return DateTime.now().withYear(year).withMonthOfYear(month).withDayOfMonth(1).withHourOfDay(23)
                .withSecondOfMinute(0).withMillisOfDay(0).withMillisOfSecond(0);
    }


    /*
Poczatek poniedzialku tygodnia, w ktorym lezy podany dzien.
 */
    public static DateTime week(int day, int month, int year) {
        // withDayOfWeek(1) moves to Monday of the same ISO week: 17 Jan 2024, a Wednesday, gives
        // Monday 15 Jan 2024 at midnight.
        return DateTime.now().withYear(year).withMonthOfYear(month).withDayOfMonth(day).withDayOfWeek(1).withHourOfDay(23)
                .withSecondOfMinute(0).withMillisOfDay(0).withMillisOfSecond(0);
    }

    public static int getColorWithAlpha(int color, float ratio) {
        int newColor = 0;
        // Only alpha is scaled, rounded to the nearest integer: alpha 255 with ratio 0.5 gives
        // Math.round(127.5) = 128.
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        newColor = Color.argb(alpha, r, g, b);
        return newColor;
    }

    /**
     * Reset selected dates
     */
    public static void initDates() {
        DateTime d = DateTime.now();
        dayOfMonth = d.getDayOfMonth();
        monthOfYear = d.getMonthOfYear();
        year = d.getYear();
        DATE_TYPE = "MONTH";
        dateChanged = true;
        comparisonDateChecked = false;

        // Reads the persisted index, falling back to the in-memory value when nothing has been
        // stored yet.
        currentSelection = ValsavioApp.me.getSharedPreferences(Utils.class.getCanonicalName(), Context.MODE_PRIVATE).getInt("currentSelection", currentSelection);

        currentSelection = ValsavioApp.me.getSharedPreferences(Utils.class.getCanonicalName(), Context.MODE_PRIVATE).getInt("currentSelection", //TODO zmiana klucza zepsuje aktualnie ustawione numery licznika
                currentSelection);

    }

    /**
     * Creates title string depending on selected date type. When comparison is checked,
     * the title contains both compared dates.
     */
    public static String getTitleDateString(Context context) {
        // Without a Context no string resources can be read, so an empty title is returned.
        if (context == null) {
            return "";
        }

        // MONTH has an empty prefix, so its title starts with a space; each replace further down
        // turns every double space in the formatted string into a single one.
        HashMap<String, String> prefixes = new HashMap<>();
        prefixes.put("DAY", context.getString(R.string.day_title));
        prefixes.put("WEEK", context.getString(R.string.week_title));
        prefixes.put("MONTH", "");
        prefixes.put("YEAR", context.getString(R.string.year_title));


        // Starts from now, so the time of day is the current one; only the calendar fields come
        // from the selection.
        DateTime time = DateTime.now().withYear(year).withMonthOfYear(monthOfYear).withDayOfMonth(dayOfMonth);
        String date = "";
        switch (DATE_TYPE) {
            case "DAY":
                date = time.toString(dateFormat);
                break;
            case "MONTH":
                String month = translateMonthName(time.getMonthOfYear()).toLowerCase();
                date = month + " " + time.getYear();
                break;
            case "YEAR":
                date = time.toString(yearFormat);
                break;
            case "WEEK":
                // The minimum and maximum of the ISO day-of-week field are Monday and Sunday, so
                // Wed 17 Jan 2024 gives "15.01.2024 - 21.01.2024".
                DateTime start = time.withDayOfWeek(time.dayOfWeek().getMinimumValue());
                DateTime end = time.withDayOfWeek(time.dayOfWeek().getMaximumValue());

                // The leading newline puts the week range on its own line in a single-date title;
                // the comparison range below has no newline.
                date = "\n" + start.toString(dateFormat) + " - " + end.toString(dateFormat);
                break;
        }
        String title = "";
        if (comparisonDateChecked) {
            String mainDate = prefixes.get(DATE_TYPE) + " " + date;


            // Built the same way as time, but from the comp* fields, and formatted with the same
            // DATE_TYPE.
            DateTime compTime = DateTime.now().withYear(compYear).withMonthOfYear(compMonthOfYear).withDayOfMonth(compDayOfMonth);
            String compDate = "";
            switch (DATE_TYPE) {
                case "DAY":
                    compDate = compTime.toString(dateFormat);
                    break;
                case "MONTH":
                    String month = translateMonthName(compTime.getMonthOfYear()).toLowerCase();
                    compDate = month + " " + compTime.getYear();
                    break;
                case "YEAR":
                    compDate = compTime.toString(yearFormat);
                    break;
                case "WEEK":
                    DateTime start = compTime.withDayOfWeek(compTime.dayOfWeek().getMinimumValue());
                    DateTime end = compTime.withDayOfWeek(compTime.dayOfWeek().getMaximumValue());
                    compDate = start.toString(dateFormat) + " - " + end.toString(dateFormat);
                    break;
            }
            // title holds the comparison half for now and is passed as the second argument to the
            // comparison string resource.
            title = prefixes.get(DATE_TYPE) + " " + compDate;

            // POBRANA_A_PLUS and any type other than ODDANA_A_MINUS use the same comparison
            // resource; only ODDANA_A_MINUS has its own.
            if(MainActivity.selectedEnergyType == EnergyType.POBRANA_A_PLUS) {
                title = StringUtils.replace(context.getString(R.string.usage_title_comparision, mainDate, title), "  ", " ");
            }else if(MainActivity.selectedEnergyType == EnergyType.ODDANA_A_MINUS) {
                title = StringUtils.replace(context.getString(R.string.usage_title_comparision_a_minus, mainDate, title), "  ", " ");
            }else {
                title = StringUtils.replace(context.getString(R.string.usage_title_comparision, mainDate, title), "  ", " ");
            }
        } else {
            title = prefixes.get(DATE_TYPE) + " " + date;

            // Unlike the comparison branch, each of the three cases here uses a different
            // resource.
            if(MainActivity.selectedEnergyType == EnergyType.POBRANA_A_PLUS) {
                title =  StringUtils.replace(context.getString(R.string.usage_title, title), "  ", " ");
            }else if(MainActivity.selectedEnergyType == EnergyType.ODDANA_A_MINUS) {
                title =  StringUtils.replace(context.getString(R.string.usage_title_a_minus, title), "  ", " ");
            }else {
                title =  StringUtils.replace(context.getString(R.string.usage_title_short, title), "  ", " ");
            }
        }
        return title;

    }

    /**
     * Move back selected date depending on selected option ( day, month, etc.)
     */
    public static void moveDateBack() {
        // If DATE_TYPE matches no case, this current-time value is kept and the selection jumps to
        // today.
        DateTime afterDate = new DateTime();

        switch (Utils.DATE_TYPE) {
            case "DAY":
                // Calendar arithmetic handles rollover: 1 Mar 2024 minus one day gives 29 Feb
                // 2024.
                afterDate = day(Utils.dayOfMonth, Utils.monthOfYear, Utils.year).minusDays(1);
                break;
            case "MONTH":
                // month() returns the 1st, so after a MONTH step dayOfMonth is always 1; YEAR
                // steps likewise leave 1 January and WEEK steps leave a Monday.
                afterDate = month(Utils.monthOfYear, Utils.year).minusMonths(1);
                break;
            case "YEAR":
                afterDate = year(Utils.year).minusYears(1);
                break;
            case "WEEK":
                afterDate = week(Utils.dayOfMonth, Utils.monthOfYear, Utils.year).minusWeeks(1);
                break;
        }

        // Writes the new date back to the shared fields and raises dateChanged.
        Utils.dayOfMonth = afterDate.getDayOfMonth();
        Utils.monthOfYear = afterDate.getMonthOfYear();
        Utils.year = afterDate.getYear();
        Utils.dateChanged = true;
    }

    /**
     * Move forward selected date dependant on option ie day, month etc.
     */
    public static void moveDateForward() {
        DateTime afterDate = new DateTime();

        switch (Utils.DATE_TYPE) {
            case "DAY":
                afterDate = day(Utils.dayOfMonth, Utils.monthOfYear, Utils.year).plusDays(1);
                break;
            case "MONTH":
                // Year rollover comes from Joda: December 2024 plus one month gives 1 January
                // 2025.
                afterDate = month(Utils.monthOfYear, Utils.year).plusMonths(1);
                break;
            case "YEAR":
                afterDate = year(Utils.year).plusYears(1);
                break;
            case "WEEK":
                afterDate = week(Utils.dayOfMonth, Utils.monthOfYear, Utils.year).plusWeeks(1);
                break;
        }

        Utils.dayOfMonth = afterDate.getDayOfMonth();
        Utils.monthOfYear = afterDate.getMonthOfYear();
        Utils.year = afterDate.getYear();
        Utils.dateChanged = true;
    }

    /*
    Inicjalizacja bazy miesiecy
     */
    public static void init(Context context) {
        // Keys 1 to 12 match Joda's monthOfYear; calling init again just overwrites the same keys
        // with freshly read strings.
        monthsNames.put(1, context.getString(R.string.january));
        monthsNames.put(2, context.getString(R.string.february));
        monthsNames.put(3, context.getString(R.string.march));
        monthsNames.put(4, context.getString(R.string.april));
        monthsNames.put(5, context.getString(R.string.may));
        monthsNames.put(6, context.getString(R.string.june));
        monthsNames.put(7, context.getString(R.string.july));
        monthsNames.put(8, context.getString(R.string.august));
        monthsNames.put(9, context.getString(R.string.september));
        monthsNames.put(10, context.getString(R.string.october));
        monthsNames.put(11, context.getString(R.string.november));
        monthsNames.put(12, context.getString(R.string.december));

    }

    /**
     * @param monthNum - number of month ( 1 - 12)
     * @return - string with month name.
     */
    public static String translateMonthName(int monthNum) {
        // Returns null for any number outside 1 to 12, and for every number before init has run.
        return monthsNames.get(monthNum);
    }

    /**
     * Clears user session and restarts app.
     */
    public static void restartApp(final BaseActivity mainActivity) {
        Safety.doRun(new Safety.Fn() {
            @Override
            public void run() {
                // The session is logged out before the relaunch intent is built.
                UserSession.get().logout(mainActivity, false);
                // Relaunches this app's own launcher activity, clearing activities above it and
                // copying over the current intent's extras.
                Intent restartIntent = mainActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(mainActivity.getBaseContext().getPackageName());
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                restartIntent.putExtras(mainActivity.getIntent());

                // The current activity finishes and the fresh launch intent is started right after
                // it.
                mainActivity.finish();
                mainActivity.startActivity(restartIntent);

                }
        });

    }

    /**
     * Replaces null values in chart zones with 0.
     */
    public static void fixNullZones(List<MainChart> featuresItems) {
        // Builds a new list per item with nulls replaced by 0.0: [1.5, null, 2.0] becomes [1.5,
        // 0.0, 2.0].
        for (MainChart item : featuresItems) {
            ArrayList<Double> newData = new ArrayList<>();
            for (int i=0;i<item.getZones().size();i++) {
                Double data = item.getZones().get(i);
                newData.add(data==null?0d:data);
            }
            // The list is replaced rather than changed in place, so anyone still holding the old
            // list keeps its nulls.
            item.setZones(newData);
        }
    }

    /**
     * Clone zones into its "Copy" representation.
     */
    public static void cloneZones(List<MainChart> featuresItems) {

        for (MainChart item : featuresItems) {
            List<Double> zones = item.getZones();
            // addAll appends to whatever the copy already holds, so calling this twice leaves
            // every value in it twice.
            item.getZonesCopy().addAll(zones);
        }

    }

    public static String getMetricPointName(UserData data) {
        try {
            // An index beyond the list, such as one kept from an earlier login, throws
            // IndexOutOfBoundsException.
            MeterPoint p =  data.response.meterPoints.get(Utils.getSelectedCounter());
            return getMetricPointName(p);
        }catch (IndexOutOfBoundsException e){
            // Resets and persists the index to 0, then retries; if the list is empty, the retry
            // throws again from inside the catch.
            setCurrentSelection(0); //Tak czasem bywa
            MeterPoint p =  data.response.meterPoints.get(Utils.getSelectedCounter());
            return getMetricPointName(p);
        }
    }

    public static String getMetricPointName(MeterPoint p) {
        // Fallback order is name, then dev, then id; StringUtils.isEmpty treats null and "" alike.
        String name = p.name;
        if(StringUtils.isEmpty(name)){
            name = p.dev;
            if(StringUtils.isEmpty(name)) {
                name = p.id;
            }}

        // Encoding to UTF-8 and decoding back returns text equal to name, except unpaired
        // surrogates, which come back as replacement characters.
        byte[] ptext = name.getBytes(StandardCharsets.UTF_8);
        String value = new String(ptext, StandardCharsets.UTF_8);

       return value;
    }
}
