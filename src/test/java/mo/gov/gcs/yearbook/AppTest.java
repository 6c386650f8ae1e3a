package mo.gov.gcs.yearbook;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mo.gov.gcs.yearbook.activities.Blocker;
import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.activities.Privacy;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.SyncMaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app on its host: Robolectric starts AppContext once for each test class (each in a JVM of its
 * own, as a phone starts the process), and the API stand-in of stubs/server answers at yearbook.example.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static Process _api;
    private static File _apiLog;

    /** A fresh install: the app's data holds no databases folder until its first start. */
    @BeforeClass
    public static void installApp() {
        // The app's databases are cleared before each test class, so every class starts as a first
        // install.
        File databases = new File("/data/data/mo.gov.gcs.yearbook/databases");
        File[] files = databases.listFiles();
        // listFiles gives null when the folder is absent, so an empty array stands in and the loop
        // runs zero times.
        for (File file : files == null ? new File[0] : files) {
            file.delete();
        }
        // File.delete fails on a folder that still holds files, so the files go first.
        databases.delete();
    }

    @AfterClass
    public static void stopApiAtEnd() {
        stopApi();
    }

    protected static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    protected static void startApi() throws Exception {
        _apiLog = File.createTempFile("api", ".log");
        _api = new ProcessBuilder("java", "-Dapi.keystore=" + System.getProperty("api.keystore"), "stubs/server/ApiServer.java")
                .redirectErrorStream(true).redirectOutput(_apiLog).start();
        // It is ready once a TCP connect to port 443 succeeds within 200 ms. waitFor retries every
        // 50 ms for up to 30 s.
        waitFor("the API stand-in", () -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("yearbook.example", 443), 200);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    protected static void stopApi() {
        if (_api != null) {
            _api.destroy();
            try {
                _api.waitFor();
            } catch (InterruptedException e) {
                // Catching the exception cleared the interrupt flag; this sets it again.
                Thread.currentThread().interrupt();
            }
            _api = null;
        }
    }

    /** Holds the API stand-in (as a slow network does: requests wait), or lets it go on. */
    protected static void holdApi(boolean hold) throws Exception {
        // Needs startApi first, since _api must be set. SIGSTOP freezes the process, so
        // connections wait unanswered until SIGCONT; this relies on a Unix kill command.
        new ProcessBuilder("kill", hold ? "-STOP" : "-CONT", String.valueOf(_api.pid())).start().waitFor();
    }

    /** The requests the API stand-in has answered, one line each ("GET /api/..."). */
    protected static List<String> apiRequests() throws IOException {
        List<String> lines = Files.readAllLines(_apiLog.toPath());
        // Only request lines beginning "GET " count; any other log output is dropped.
        lines.removeIf(line -> !line.startsWith("GET "));
        return lines;
    }

    /** Runs the main looper until the condition holds, for 30 seconds at most. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, true, condition);
    }

    /** Waits for the app's threads, with the main looper held: no callback reaches the app meanwhile. */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, false, condition);
    }

    private static void waitFor(String what, boolean idle, Callable<Boolean> condition) throws Exception {
        // A 30000 ms deadline with 50 ms between checks allows about 600 tries before failing.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (idle) {
                // Idling runs the main looper's posted tasks, so callbacks that make the condition
                // true can run. await skips this and leaves the queue untouched.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Syncs as the app does and waits until every category of the API has its SyncMaster row. */
    protected static void sync() throws Exception {
        app().silenceFetch();
        waitFor("the sync", AppTest::synced);
    }

    /** Whether every category of the API has its SyncMaster row. */
    protected static boolean synced() throws Exception {
        return Octopus.client().findAll(SyncMaster.class).size() == 8;
    }

    /** Starts the app from its launcher, AppInit, until Blocker has returned and the splash runs. */
    protected static AppInit launch() {
        AppInit init = Robolectric.buildActivity(AppInit.class).setup().get();
        // AppInit first starts Blocker for a result; its target class is checked before Blocker is
        // built.
        Intent toBlocker = shadowOf(init).getNextStartedActivityForResult().intent;
        assertEquals(Blocker.class.getName(), toBlocker.getComponent().getClassName());
        // Blocker finishes itself during setup.
        assertTrue(Robolectric.buildActivity(Blocker.class, toBlocker).setup().get().isFinishing());
        shadowOf(init).receiveResult(toBlocker, 0, null);
        return init;
    }

    /** Lets the splash end and accepts Privacy, as a first start does; returns the start of MainBoard. */
    protected static Intent acceptPrivacy(AppInit init) {
        // Moves the main looper's clock 3 s ahead, so the splash's delayed tasks run and Privacy
        // gets started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Privacy privacy = Robolectric.buildActivity(Privacy.class, nextStarted(init)).setup().get();
        privacy.findViewById(R.id.ll_privacy_checkbox_wrapper).performClick();
        privacy.findViewById(R.id.btn_privacy_positive).performClick();
        return nextStarted(privacy);
    }

    /** Starts the API stand-in, syncs in English and starts MainBoard. */
    protected static MainBoard syncedBoard() throws Exception {
        startApi();
        language((byte) 1);
        sync();
        return mainBoard();
    }

    /** Switches the language as the app does, through Blocker: 1 en, 2 pt, 3 zh. */
    protected static void language(byte i18n) {
        Intent intent = new Intent(app(), Blocker.class).putExtra("i18n", i18n);
        Robolectric.buildActivity(Blocker.class, intent).setup();
    }

    /** Starts MainBoard, as Privacy does once the user has accepted. */
    protected static MainBoard mainBoard() {
        return Robolectric.buildActivity(MainBoard.class).setup().get();
    }

    /** Sets the device's network: a ConnectivityManager type, or -1 for none. */
    protected static void network(int type) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        // A null active NetworkInfo means no network. Otherwise a connected network of the given
        // type is set.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Turns a wheel by a number of items (towards the later ones), as a finger's drag up does. */
    protected static void spin(MainBoard board, int wheel, int items) {
        View view = board.findViewById(wheel);
        // One item per third of the view's height, at least 1 px; a negative dy drags up. For
        // example, height 300 and items 2 give dy = -200.
        drag(view, -items * Math.max(1f, view.getHeight() / 3f));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a view vertically by the given distance, as a finger does. */
    private static void drag(View view, float dy) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves halfway, then lifts at the full distance, with events 10 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Opens the newest edition on the shelf, as a tap on its cover does. */
    protected static void openNewestEdition(MainBoard board) {
        ListView shelf = board.findViewById(R.id.lv_edition);
        // Clicks the cover in a freshly built row 0, not the row on screen.
        shelf.getAdapter().getView(0, null, shelf).findViewById(R.id.rl_edition_top_cover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a tab of MainBoard's foot bar. */
    protected static void tab(MainBoard board, int id) {
        board.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a category of the Fact tab's list, by its position. */
    protected static void openFact(MainBoard board, int position) {
        ListView facts = board.findViewById(R.id.lv_fact);
        facts.performItemClick(facts.getAdapter().getView(position, null, facts), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of a chapter (group) in the open book's chapter list. */
    protected static View chapter(MainBoard board, int group) {
        ExpandableListView chapters = board.findViewById(R.id.elv_book_cat);
        // A null convertView builds a new group view on every call, so two calls return different
        // views.
        return chapters.getExpandableListAdapter().getGroupView(group, false, null, chapters);
    }

    protected static File cached(String name) {
        return new File(AppContext.getCacheFolder(app()), name);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
