/*
 * Robolectric tests of the account tab, where the logged-in user's meter points (PPE) are listed,
 * added, renamed, switched for notifications and deleted. Each test starts the server and logs in
 * again, opens the list by selecting the last tab, and then acts as a user would through row taps,
 * list dialogs and the toolbar. Server replies arrive asynchronously, so every check first waits
 * with Portal.await until the list, the toolbar title, the meter point picker or a toast shows the
 * result. Helpers look the list up again on each call, because the fragment and its adapter can be
 * replaced after a reload.
 */
package pl.valsavio.mojlicznik.fragments.account;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.valsavio.mojlicznik.Portal;
import pl.valsavio.mojlicznik.R;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.Urls;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.Events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsPPEFragmentTest {

    /**
     * The logged-in screen, set before each test; every helper finds its views through it.
     */
    private MainActivity main;

    /**
     * Portal.start must come before Portal.logIn, and each test expects the same two meter points
     * at its start, so both run before every test.
     */
    @Before
    public void logIn() throws Exception {
        Portal.start();
        main = Portal.logIn();
    }

    @Test
    public void listShowsARowPerMeterPointWithItsThresholds() throws Exception {
        // Dom gets month and year thresholds, then the reload event makes the app fetch user data
        // again, so the list opened next carries the new values.
        setAlarm("m", "300.5");
        setAlarm("h", "2.5");
        BusProvider.get().post(new Events.ReloadUserData(false));
        openList();
        // Waits until row 0 is laid out and shows the new month value; "300.5" comes back
        // formatted with four decimals as "300.5000 kWh".
        Portal.await(() -> list() != null && row(list(), 0) != null
                && "300.5000 kWh".equals(text(row(list(), 0), R.id.month_alert)));

        assertEquals(2, rowCount());
        View dom = row(list(), 0);
        assertEquals("ul. Lipowa 5/3, 80-001 Gdańsk", text(dom, R.id.address));
        assertEquals("Dom", text(dom, R.id.name));
        assertEquals("1001", text(dom, R.id.number));
        assertEquals("PPE: 590310600000000011", text(dom, R.id.ppe_number));
        // The day threshold of 15 is not set by this test; it is already in the account's data.
        assertEquals("15.0000 kWh", text(dom, R.id.day_alert));
        assertEquals("2.5000 kWh", text(dom, R.id.year_alert));
        assertEquals("Warsztat", text(row(list(), 1), R.id.name));
    }

    @Test
    public void addWithMatchingDataShowsTheMeterPointInTheListAndThePicker() {
        openList();
        MaterialDialog add = openAddDialog();
        // Arguments are the PPE code, the device number and an 11-digit PESEL/NIP, which the
        // server matches to a record.
        fill(add, "590310600000000044", "90003456", "90020254321");
        Portal.tap(add.getActionButton(DialogAction.POSITIVE));

        // A third row means the server accepted the meter point; it is appended at index 2 with
        // number 1004.
        Portal.await(() -> rowCount() == 3);
        assertEquals("Licznik został dodany", ShadowToast.getTextOfLatestToast());
        assertEquals("1004", text(row(list(), 2), R.id.number));
        // The new meter point has no name, so the picker lists it under its device number.
        assertEquals(Arrays.asList("Dom", "Warsztat", "90003456"), picker());
    }

    @Test
    public void addWithEmptyFieldsOrAShortPeselNipShowsFieldErrorsAndSendsNothing() throws Exception {
        openList();
        MaterialDialog add = openAddDialog();
        // With every field empty, validation in the dialog rejects the input before any request.
        Portal.tap(add.getActionButton(DialogAction.POSITIVE));
        assertEquals("Wpisz wartość", field(add, R.id.ppe_number).getError().toString());
        assertEquals("Wpisz wartość", field(add, R.id.counter_number).getError().toString());
        // An empty PESEL/NIP fails the length rule (0 characters, neither 10 nor 11), not the
        // empty-value rule the other two fields get.
        assertEquals("PESEL lub NIP musi mieć 10 lub 11 znaków", field(add, R.id.pesel_nip_for_add_ppe).getError().toString());

        // Only the 9-digit PESEL/NIP is still wrong; the PPE error is cleared on this second tap.
        fill(add, "590310600000000044", "90003456", "900202543");
        Portal.tap(add.getActionButton(DialogAction.POSITIVE));
        assertNull(field(add, R.id.ppe_number).getError());
        assertEquals("PESEL lub NIP musi mieć 10 lub 11 znaków", field(add, R.id.pesel_nip_for_add_ppe).getError().toString());

        // The pause and the idle loop leave time for a reply, so an open dialog and no toast show
        // that no request went out.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(add.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addWithDataOfNoRecordShowsTheServersMessage() {
        openList();
        MaterialDialog add = openAddDialog();
        // A 10-digit NIP that matches no meter point: the server's message becomes the toast and
        // the list keeps its two rows.
        fill(add, "590310600000000044", "90003456", "5213579246");
        Portal.tap(add.getActionButton(DialogAction.POSITIVE));

        Portal.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Podane dane nie pasują do żadnego punktu poboru.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rowCount());
    }

    @Test
    public void renameShowsTheNewNameInTheListThePickerAndTheToolbar() {
        openList();
        // tapRow opens the row's action dialog; the "Zmień nazwę" item opens an input dialog for
        // the new name.
        choose(tapRow(0), "Zmień nazwę");
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        rename.getInputEditText().setText("Dom letni");
        Portal.tap(rename.getActionButton(DialogAction.POSITIVE));

        // Dom is the selected meter point after log-in, so the toolbar title follows its new name.
        Portal.await(() -> "Dom letni".equals(name(0)));
        assertEquals("Dom letni", ((TextView) main.findViewById(R.id.tb_title)).getText().toString());
        assertEquals(Arrays.asList("Dom letni", "Warsztat"), picker());
    }

    @Test
    public void clearingTheNameShowsTheMeterNumber() {
        openList();
        // With the name removed, the row and the title fall back to Dom's device number, 90001234.
        choose(tapRow(0), "Usuń nazwę");

        Portal.await(() -> "90001234".equals(name(0)));
        assertEquals("90001234", ((TextView) main.findViewById(R.id.tb_title)).getText().toString());
    }

    @Test
    public void notificationsOnAndOffFlipTheActionsLabel() {
        openList();
        // A notification change installs a new adapter, so the test waits for a different adapter
        // instance rather than a changed text.
        RecyclerView.Adapter<?> before = list().getAdapter();
        choose(tapRow(0), "Włącz powiadomienia");
        Portal.await(() -> list() != null && list().getAdapter() != before);

        RecyclerView.Adapter<?> on = list().getAdapter();
        choose(tapRow(0), "Wyłącz powiadomienia");
        Portal.await(() -> list() != null && list().getAdapter() != on);
        // After switching off, the action dialog offers switching on again.
        assertTrue(tapRow(0).getItems().contains("Włącz powiadomienia"));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheRow() {
        openList();
        choose(tapRow(0), "Usuń licznik");
        // Deleting asks for confirmation in a second dialog.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        Portal.tap(confirm.getActionButton(DialogAction.POSITIVE));

        // Warsztat moves up to row 0 once Dom is gone.
        Portal.await(() -> rowCount() == 1);
        assertEquals("Warsztat", text(row(list(), 0), R.id.name));
        assertEquals("Licznik został usunięty", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingTheSelectedLastMeterPointSelectsTheFirst() {
        TextView title = main.findViewById(R.id.tb_title);
        // Warsztat is made the selected meter point first; it is also the last row of the list.
        choose(openPicker(), "Warsztat");
        Portal.await(() -> "Warsztat".contentEquals(title.getText()));
        openList();
        choose(tapRow(1), "Usuń licznik");
        Portal.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));

        // Deleting the selected meter point makes the app select the first remaining one, Dom, in
        // the title.
        Portal.await(() -> "Dom".contentEquals(title.getText()));
        openList();
        Portal.await(() -> rowCount() == 1);
    }

    /** A threshold of Dom's as the usage tab's alert page sets it (type h, d or m). */
    private void setAlarm(String type, String threshold) throws Exception {
        // Meter point 1001 is Dom's number; the threshold is sent as a string and the list shows
        // it with four decimals.
        JSONObject body = new JSONObject().put("meterPoint", "1001").put("threshold", threshold)
                .put("type", type).put("obis", "1-0:1.8.0*255");
        // A one-element array lets the handler set a flag that the lambda below reads; captured
        // locals must be effectively final.
        boolean[] done = {false};
        ValsavioRestClient.post(main, Urls.ALARM_SET, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                done[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request throws with the server's reply as its message.
                throw new AssertionError(responseString, throwable);
            }
        }, body);
        Portal.await(() -> done[0]);
    }

    /** The account tab's meter point list, as the user opens it. */
    private RecyclerView openList() {
        TabLayout tabs = main.findViewById(R.id.tabs);
        // The account tab is the last tab.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        // Passes once the list and its adapter exist; an empty list (0 rows) passes too.
        Portal.await(() -> rowCount() >= 0);
        return list();
    }

    private RecyclerView list() {
        View fragment = main.findViewById(R.id.my_ppe_fragment);
        return fragment == null ? null : fragment.findViewById(R.id.list);
    }

    /** The rows of the list shown now; -1 while there is none. */
    private int rowCount() {
        RecyclerView list = list();
        // -1 marks a missing list or adapter, apart from an empty list's 0.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Taps the row as a finger does and returns the dialog it opens. */
    private MaterialDialog tapRow(int position) {
        RecyclerView list = list();
        View row = row(list, position);
        // The row's centre in the list's coordinates, where the events are dispatched.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Runs the main looper's tasks due in the next 1.1 s before the tap, so the tap's time
        // comes after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        long time = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point form a tap, well under the long-press timeout.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the click handling that opens the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the item of a list dialog. */
    private static void choose(MaterialDialog dialog, String item) {
        // -1 when the dialog lacks the item; the assertion message then lists what it offers.
        int position = dialog.getItems().indexOf(item);
        assertTrue(dialog.getItems() + " lacks " + item, position >= 0);
        RecyclerView items = dialog.getRecyclerView();
        // The item's view holder exists only after the dialog's list has laid it out.
        Portal.await(() -> items.findViewHolderForAdapterPosition(position) != null);
        Portal.tap(items.findViewHolderForAdapterPosition(position).itemView);
    }

    /** The toolbar's navigation icon: the meter point picker. */
    private MaterialDialog openPicker() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The navigation icon is found by type as the toolbar's ImageButton child rather than by
        // id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                Portal.tap(toolbar.getChildAt(i));
            }
        }
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> picker() {
        MaterialDialog picker = openPicker();
        List<String> names = new ArrayList<>();
        for (CharSequence name : picker.getItems()) {
            names.add(name.toString());
        }
        // Dismissed so later steps act on the screen, not on the picker.
        picker.dismiss();
        return names;
    }

    /** The toolbar's "add PPE" action. */
    private MaterialDialog openAddDialog() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The add item exists only once the toolbar menu has been built.
        Portal.await(() -> toolbar.getMenu().findItem(R.id.add_ppe) != null);
        // Fires the menu item as a tap on it would.
        toolbar.getMenu().performIdentifierAction(R.id.add_ppe, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText field(MaterialDialog dialog, int id) {
        return dialog.getCustomView().findViewById(id);
    }

    private static void fill(MaterialDialog dialog, String ppe, String dev, String peselNip) {
        field(dialog, R.id.ppe_number).setText(ppe);
        field(dialog, R.id.counter_number).setText(dev);
        field(dialog, R.id.pesel_nip_for_add_ppe).setText(peselNip);
    }

    /** The row at this position, scrolled into view as the user would; null while it is not laid out. */
    private static View row(RecyclerView list, int position) {
        // Scrolling and idling let the RecyclerView lay the row out; without that pass
        // findViewHolderForAdapterPosition returns null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The name shown in the row at this position, or null while there is none. */
    private String name(int position) {
        // The list can be missing while the fragment is rebuilt; the check keeps an await
        // condition from throwing.
        View row = list() == null ? null : row(list(), position);
        return row == null ? null : text(row, R.id.name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
