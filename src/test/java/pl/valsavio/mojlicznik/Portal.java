package pl.valsavio.mojlicznik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.rey.material.widget.Switch;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import de.greenrobot.event.EventBus;
import pl.valsavio.mojlicznik.activity.LoginActivity;
import pl.valsavio.mojlicznik.activity.MainActivity;
import pl.valsavio.mojlicznik.api.ValsavioRestClient;
import pl.valsavio.mojlicznik.utils.BusProvider;
import pl.valsavio.mojlicznik.utils.Utils;
import portalstub.PortalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the portal server's replacement (stubs/portal) in this JVM on a free port, started
 * once per class loader before the app's Urls reads mojlicznik.baseUrl, and reset to its data file
 * for each test; waiting for the app's server replies on the main looper.
 */
public final class Portal {

    /**
     * The credentials that logIn() and the tests submit; the portal's data file must hold this
     * account.
     */
    public static final String EMAIL = "jan.kowalski@example.com";
    public static final String PASSWORD = "Licznik2026";

    /**
     * Started once per class loader and kept; later start() calls only reset it.
     */
    private static PortalServer server;
    private static final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Copy-on-write: the interceptor adds lines from the client's worker thread while tests read
     * them on the main thread.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    private Portal() {
    }

    /**
     * Must run before each test, because it also clears the app's static state.
     */
    public static synchronized PortalServer start() throws Exception {
        freshProcess();
        if (server == null) {
            // Port 0 lets the system pick a free port; baseUrl() reports the chosen one.
            server = PortalServer.start(0, new File("stubs/portal/portal-data.json"));
            // Only the first start sets it, so every later test in this class loader uses the same
            // address.
            System.setProperty("mojlicznik.baseUrl", server.baseUrl());
            // The client's worker threads share one HttpContext, so a request running beside
            // another could read that one's released connection from it and fail with "Connection
            // has been shut down": here they run one at a time.
            client().setThreadPool(Executors.newSingleThreadExecutor());
            ((DefaultHttpClient) client().getHttpClient()).addRequestInterceptor(
                    (request, context) -> requests.add(request.getRequestLine().toString()));
        } else {
            // Back to the data file's content, so the deletes and registrations of one test don't
            // reach the next.
            server.reset();
        }
        return server;
    }

    /**
     * What a new process starts with: Robolectric keeps the app's static state between the tests
     * of a class loader, so the requests of the test before are let finish and then the event bus
     * (its subscribers and sticky events), the chosen period and meter point are dropped.
     */
    private static void freshProcess() throws Exception {
        // Settles first, or a late reply from the test before would land on the fresh bus and
        // state.
        settle();
        started.clear();
        requests.clear();
        ShadowToast.reset();
        ShadowDialog.reset();
        // A chart load cut short by the test before would leave this set, and waits on it would
        // then time out.
        ValsavioRestClient.loadingNewChart = false;
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        // Cleared so that the next EventBus.getDefault() builds a new bus with no subscribers or
        // sticky events.
        instance.set(null, null);
        Field bus = BusProvider.class.getDeclaredField("eventBus");
        bus.setAccessible(true);
        // Without this, BusProvider would keep the old bus and its subscribers.
        bus.set(null, EventBus.getDefault());
        Utils.setCurrentSelection(0);
        Utils.initDates();
    }

    /**
     * Runs the main looper until no request of the app's client is running (ten seconds at most)
     * and drops the activities that their replies started.
     */
    @SuppressWarnings("unchecked")
    private static void settle() throws Exception {
        // The client's private map of running requests per Context, read live, so requests added
        // while waiting are seen too.
        Field requests = AsyncHttpClient.class.getDeclaredField("requestMap");
        requests.setAccessible(true);
        Map<Context, List<RequestHandle>> running = (Map<Context, List<RequestHandle>>) requests.get(client());
        long deadline = System.currentTimeMillis() + 10_000;
        boolean busy = true;
        // Stops after ten seconds without failing; any request still running then carries into the
        // next test.
        while (busy && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (List<RequestHandle> handles : running.values()) {
                // Copied, as worker threads change these lists while they are walked.
                for (RequestHandle handle : new ArrayList<>(handles)) {
                    busy |= !handle.isFinished() && !handle.isCancelled();
                }
            }
            Thread.sleep(busy ? 10 : 0);
        }
        // Delivers the callbacks of requests that finished during the last check.
        shadowOf(Looper.getMainLooper()).idle();
        // What the finished replies started belongs to the run before.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /**
     * The app's own static client, so the thread pool and interceptor set in start() apply to the
     * app's requests.
     */
    private static AsyncHttpClient client() throws Exception {
        Field client = ValsavioRestClient.class.getDeclaredField("client");
        client.setAccessible(true);
        return (AsyncHttpClient) client.get(null);
    }

    /** The request lines (method, address with its query, version) that the app sent in this test. */
    public static List<String> requests() {
        // The live list, cleared at each start().
        return requests;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        // Wall-clock time, since requests run on real threads and looper time alone would not let
        // them finish.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for the server's reply", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A user's tap, over a second after the one before (OnSingleClickListener drops quicker ones). */
    public static void tap(View view) {
        // Moves the looper's clock on by 1100 ms, just past the one-second gap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new start of the app: the activities of the run before are destroyed (as a new process
     * has none of them) and the launcher starts.
     */
    public static LoginActivity launcher() {
        try {
            // Replies still running belong to the run before and would otherwise start activities
            // into this one.
            settle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (ActivityController<?> controller : started) {
            // Activities a test already destroyed through their controller are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        // Tracked so that the next launcher() destroys it.
        return track(Robolectric.buildActivity(LoginActivity.class).setup());
    }

    /** Starts the app and submits the log-in form. */
    public static LoginActivity submit(String email, String password, boolean remember) {
        LoginActivity login = launcher();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((Switch) login.findViewById(R.id.remember_me)).setChecked(remember);
        // tap(), so this click isn't dropped for following an earlier one within a second.
        tap(login.findViewById(R.id.login_button));
        return login;
    }

    /** Logs the ready account in through the launcher and waits for the main screen's data and chart. */
    public static MainActivity logIn() {
        MainActivity main = next(submit(EMAIL, PASSWORD, false), MainActivity.class);
        TextView title = main.findViewById(R.id.tb_title);
        // A title means the meter points arrived; the cleared flag means the chart's reply did
        // too.
        await(() -> title.getText().length() > 0 && !ValsavioRestClient.loadingNewChart);
        return main;
    }

    /** Waits for the activity to start another one and builds that one from its intent. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // Peeks while waiting so that the intent is still there to be taken on the next line.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // On failure the message names the class that actually started.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return track(Robolectric.buildActivity(type, intent).setup());
    }

    /** The lifecycle of an activity that the helpers started. */
    public static ActivityController<?> controller(Activity activity) {
        // Only activities built through these helpers are found; any other throws
        // NoSuchElementException.
        return started.stream().filter(c -> c.get() == activity).findFirst().orElseThrow();
    }

    /** The first fragment of the type among the fragments of the manager and their children. */
    public static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        // Depth first: a fragment is checked, then its children, before its later siblings.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            // getChildFragmentManager throws for a fragment that isn't attached, so those are not
            // searched.
            T child = fragment.isAdded() ? fragment(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        // null when no fragment of the type is found.
        return null;
    }

    private static <T extends Activity> T track(ActivityController<T> controller) {
        started.add(controller);
        return controller.get();
    }
}
