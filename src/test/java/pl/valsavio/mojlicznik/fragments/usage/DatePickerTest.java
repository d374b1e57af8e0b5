/*
 * Robolectric tests of choosing the usage chart's period through the calendar menu. The menu
 * starts DatePickerActivity; a test taps a period page, sets dates through the DatePickerDialog as
 * a user would, and approves, which finishes the picker. The main activity is paused before the
 * picker and resumed after approval by hand, and the test then waits until UsageTab.shown() has
 * the chosen period type before checking the number of chart points and the labels and shapes
 * drawn on the chart.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rey.material.widget.Switch;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.activity.date.DatePickerActivity;
import pl.valsavio.mojlicznik.activity.date.DayPickerFragment;
import pl.valsavio.mojlicznik.activity.date.MonthPickerFragment;
import pl.valsavio.mojlicznik.activity.date.WeekPickerFragment;
import pl.valsavio.mojlicznik.activity.date.YearPickerFragment;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.valsavio.mojlicznik.fragments.usage.UsageTab.shown;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DatePickerTest {

    /**
     * The dd.MM.yyyy form in which the picker and the chart title write dates.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    /** Opens the calendar menu's picker on the given period's page. */
    private static Fragment picker(MainActivity main, int period, Class<? extends Fragment> page) {
        shadowOf(main).clickMenuItem(R.id.calendar);
        // Pausing main by hand, and resuming it in approve, gives it the lifecycle calls it would
        // get while another activity covers it.
        getInstrumentation().callActivityOnPause(main);
        DatePickerActivity picker = Portal.next(main, DatePickerActivity.class);
        Portal.tap(picker.findViewById(R.id.menu).findViewById(period));
        return UsageTab.fragment(picker, page);
    }

    /** Taps the row, picks the date in the dialog and approves it. */
    private static void pick(Fragment page, int row, LocalDate date) {
        Portal.tap(page.getView().findViewById(row));
        DatePickerDialog dialog = (DatePickerDialog) page.getChildFragmentManager().findFragmentByTag("Datepickerdialog");
        // The dialog counts months from 0, hence the -1; selecting the day this way sets the date
        // as a tap on it would.
        dialog.onDayOfMonthSelected(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        Portal.tap(dialog.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok));
    }

    /** Approves the page's choice and returns to the main screen, which loads that period. */
    private static UsageTab.Drawn approve(MainActivity main, Fragment page, String type) {
        // The approve button carries the id turn_on_alerts.
        Portal.tap(page.getView().findViewById(R.id.turn_on_alerts));
        assertTrue(page.getActivity().isFinishing());
        getInstrumentation().callActivityOnResume(main);
        // The reload is asynchronous; the shown data's type changes once the chosen period has
        // arrived.
        Portal.await(() -> type.equals(shown().getType()));
        return new UsageTab.Drawn(UsageTab.page(main, UsageChartFragment.class).findViewById(R.id.chart));
    }

    @Test
    public void aWeekWithAComparisonWeekIsChartedByWeekdaysWithTheComparisonLine() {
        MainActivity main = UsageTab.open();
        Fragment week = picker(main, R.id.week, WeekPickerFragment.class);
        // with(MONDAY) gives this week's Monday, since java.time weeks run Monday to Sunday, so
        // the default range ends six days later.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        assertEquals(monday.format(DATE) + " - " + monday.plusDays(6).format(DATE),
                ((TextView) week.getView().findViewById(R.id.day)).getText().toString());

        // The comparison week lies 55 weeks back, over a year before the chosen one.
        LocalDate chosen = monday.minusWeeks(3), compared = monday.minusWeeks(55);
        pick(week, R.id.date, chosen);
        ((Switch) week.getView().findViewById(R.id.add_comparision)).setChecked(true);
        pick(week, R.id.date_comparision, compared);
        UsageTab.Drawn frame = approve(main, week, "WEEK");

        assertEquals(7, shown().getMainChart().size());
        assertEquals(7, shown().getComparisonChart().size());
        assertTrue(frame.texts.containsAll(List.of("Pon", "Wt", "\u015ar", "Czw", "Pt", "Sob", "Nie")));
        int comparisonColor = main.getColor(R.color.colorPrimary);
        // The comparison line is drawn in colorPrimary, at least one shape per weekday.
        assertTrue(frame.rects(comparisonColor).size() >= 7);
        String title = UsageTab.text(UsageTab.page(main, UsageChartFragment.class), R.id.usage_title);
        assertTrue(title, title.contains(chosen.format(DATE) + " - " + chosen.plusDays(6).format(DATE))
                && title.contains(compared.format(DATE)));
    }

    @Test
    public void aDayMonthOrYearIsChartedByHoursDaysOrMonthsWithTheirLabels() {
        MainActivity main = UsageTab.open();
        // A day that is not an estimate in the replacement's data (every ninth epoch day is).
        LocalDate yesterday = LocalDate.now().minusDays(LocalDate.now().minusDays(1).toEpochDay() % 9 == 0 ? 2 : 1);

        Fragment day = picker(main, R.id.day, DayPickerFragment.class);
        pick(day, R.id.date, yesterday);
        UsageTab.Drawn frame = approve(main, day, "DAY");
        assertEquals(24, shown().getMainChart().size());
        // A day chart has 24 hourly points; only some hours get labels.
        assertTrue(frame.texts.toString(), frame.texts.containsAll(List.of("0", "4", "9", "14", "19", "22")));
        // Hour 0 of G12 is night only (zones [0, v]): its nocna bar stands on the baseline.
        assertEquals(frame.rects(main.getColor(R.color.zone1)).get(0).bottom,
                frame.rects(main.getColor(R.color.zone2)).get(0).bottom, 0.01);

        Fragment month = picker(main, R.id.month, MonthPickerFragment.class);
        pick(month, R.id.date, yesterday.minusMonths(1));
        frame = approve(main, month, "MONTH");
        // A month chart has one point per day of that month.
        assertEquals(yesterday.minusMonths(1).lengthOfMonth(), shown().getMainChart().size());
        assertTrue(frame.texts.toString(), frame.texts.containsAll(List.of("1", "5", "10", "15", "20", "25")));

        Fragment year = picker(main, R.id.year, YearPickerFragment.class);
        pick(year, R.id.date, yesterday.minusYears(1));
        frame = approve(main, year, "YEAR");
        assertEquals(12, shown().getMainChart().size());
        // A year chart has 12 points labelled with Roman numerals.
        assertTrue(frame.texts.toString(), frame.texts.containsAll(List.of("I", "II", "VI", "XII")));
    }
}
