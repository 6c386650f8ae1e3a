package mo.gov.gcs.yearbook;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.telnoro.progressbutton.ProgressButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.helpers.DownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A chapter's button downloads its PDF from the API, pauses (stopping its transfer) and resumes it, then opens it. */
public class ChapterDownloadTest extends AppTest {

    @Test
    public void chapterButtonDownloadsPausesResumesAndOpens() throws Exception {
        // from the app's start: AppInit syncs, the splash ends, Privacy is accepted and opens MainBoard
        startApi();
        AppInit init = launch();
        waitFor("the sync", AppTest::synced);
        MainBoard board = Robolectric.buildActivity(MainBoard.class, acceptPrivacy(init)).setup().get();
        network(ConnectivityManager.TYPE_WIFI);
        openNewestEdition(board);
        // Each call builds a new view; the test keeps these instances and taps only them.
        View overview = chapter(board, 0), chronicle = chapter(board, 1);
        ProgressButton overviewButton = overview.findViewById(R.id.pb_book_cat_parent_progress);
        ProgressButton chronicleButton = chronicle.findViewById(R.id.pb_book_cat_parent_progress);

        // a tap while the transfer waits on the network stops it: nothing arrives once the API answers
        holdApi(true);
        overview.findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        // The operation the tap created, found by its tag.
        DownloadManager.Operation first = app().getOperationFromMap("4/-1/0");
        // await leaves the main looper untouched, so the second tap lands while the transfer is
        // still open.
        await("the transfer", () -> first.getStatus() == DownloadManager.S_DOWNLOADING);
        overview.findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        holdApi(false);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadManager.S_PAUSED, first.getStatus());
        assertFalse(cached("2022_en_1.pdf").exists());

        // the first downloads again; with the main looper held it can't end, so the second waits in the queue
        overview.findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        // Without idling, the main-thread callback that would finish this download cannot run.
        await("the first download", () -> first.getStatus() == DownloadManager.S_DOWNLOADING);
        chronicle.findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        DownloadManager.Operation queued = app().getOperationFromMap("4/-1/1");
        // A second chapter waits in the queue as S_INIT behind the one that is running.
        assertEquals(DownloadManager.S_INIT, queued.getStatus());
        assertTrue(app().opInQueue(queued));

        // a tap pauses the queued chapter: it stays paused while the first ends; another tap resumes it
        chronicle.findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        assertEquals(DownloadManager.S_PAUSED, queued.getStatus());
        // waitFor idles the main looper, so the first download can end and pin its button.
        waitFor("the first download", overviewButton::isChecked);
        assertTrue(cached("2022_en_1.pdf").isFile());
        assertEquals(DownloadManager.S_PAUSED, queued.getStatus());
        assertFalse(cached("2022_en_2.pdf").exists());

        chronicle.findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        // its progress reaches the button without holding up the main thread
        await("the second transfer", () -> new File(cached("2022_en_2.pdf") + ".td").exists());
        long start = System.nanoTime();
        ShadowLooper.idleMainLooper();
        // All progress updates posted so far must run in under 200 ms; heavy per-update work on
        // the main thread would fail this.
        assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(200));
        waitFor("the second download", chronicleButton::isChecked);
        assertTrue(cached("2022_en_2.pdf").isFile());
        assertEquals(DownloadManager.S_COMPLETE, queued.getStatus());

        // a downloaded chapter opens in a PDF viewer
        overview.findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        Intent view = nextStarted(board);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The PDF is offered through the FileProvider authority as a content URI, not as a file
        // path.
        assertEquals("content://mo.gov.gcs.yearbook.FileProvider/yearbook/2022_en_1.pdf", view.getDataString());
    }
}
