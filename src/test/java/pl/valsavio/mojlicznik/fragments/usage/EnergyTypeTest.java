/*
 * Robolectric test of the usage tab's energy type menu, which offers taken, given, and
 * given-and-taken energy in that order. Choosing an item reloads the shown chart data, and the
 * test waits for its meter object to change before checking the period type, the number of tabs
 * and the cover over the alert page.
 */
package pl.valsavio.mojlicznik.fragments.usage;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.valsavio.mojlicznik.fragments.usage.UsageTab.shown;

@RunWith(RobolectricTestRunner.class)
public class EnergyTypeTest {

    @Before
    public void startPortal() throws Exception {
        Portal.start();
    }

    /** Opens the energy type menu, checks what it offers and chooses the item at position. */
    private static void choose(MainActivity main, int position) {
        shadowOf(main).clickMenuItem(R.id.energy_type);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<String> offered = new ArrayList<>();
        for (CharSequence item : dialog.getItems()) {
            offered.add(item.toString());
        }
        assertEquals(List.of(main.getString(R.string.taken), main.getString(R.string.given),
                main.getString(R.string.given_and_taken)), offered);
        // Measuring and laying out the dialog's list by hand creates its view holders; otherwise
        // findViewHolderForAdapterPosition returns null.
        dialog.getRecyclerView().measure(0, 0);
        dialog.getRecyclerView().layout(0, 0, 1000, 1000);
        dialog.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aMinusReloadsTheChartHidesTheSimulatorAndCoversAlertsAndProducerForcesTheYear() {
        MainActivity main = UsageTab.open();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Four tabs while taken energy is shown.
        assertEquals(4, tabs.getTabCount());

        choose(main, 1);
        // Choosing given energy switches the shown data to OBIS code 1-0:2.8.0*255; the wait
        // covers the asynchronous reload.
        Portal.await(() -> "1-0:2.8.0*255".equals(shown().getMeterObject()));
        assertEquals("MONTH", shown().getType());
        // Given energy leaves one tab fewer.
        assertEquals(3, tabs.getTabCount());
        View chart = UsageTab.page(main, UsageChartFragment.class);
        assertTrue(UsageTab.text(chart, R.id.usage_title).startsWith("Energia oddana"));
        // The block view is visible over the alert page.
        assertEquals(View.VISIBLE, UsageTab.page(main, UsageAlertFragment.class).findViewById(R.id.block_view).getVisibility());

        choose(main, 2);
        Portal.await(() -> "WytworzonaOddana".equals(shown().getMeterObject()));
        // Given-and-taken data comes as a year of 12 months, though the period before was MONTH.
        assertEquals("YEAR", shown().getType());
        assertEquals(12, shown().getMainChart().size());
        assertEquals(3, tabs.getTabCount());
    }
}
