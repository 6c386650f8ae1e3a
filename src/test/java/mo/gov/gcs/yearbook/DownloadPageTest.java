/*
 * Exercises the download page's bulk buttons on a queue of four chapter operations. Once
 * confirmed, download all creates an operation for each tag. The network is then removed, so only
 * the first transfer can finish. Meanwhile the main looper runs one task at a time, so the top
 * banner's title and progress can be caught. Stop all is tapped twice: first it restarts the
 * queue, then it pauses what waits. Clear queue then removes everything.
 */
package mo.gov.gcs.yearbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.helpers.DownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download page of an edition: download all, the current download on top, stop, resume and clear. */
public class DownloadPageTest extends AppTest {

    /**
     * Keys for looking up the four chapters' operations in the app's map. The first is expected to
     * finish; the last two are expected to end paused.
     */
    private static final String[] TAGS = {"4/-1/0", "4/-1/1", "4/2/0", "4/2/1"};

    @Test
    public void downloadAllStopResumeAndClear() throws Exception {
        MainBoard board = syncedBoard();
        network(ConnectivityManager.TYPE_WIFI);
        openNewestEdition(board);
        board.findViewById(R.id.btn_boot_cat_download_management).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainBoard.Category.ID_DL_PAGE, board.getPresentPage().getId());
        assertEquals(app().getString(R.string.download_page_title), text(board.getWindow().getDecorView(), R.id.tv_head_bar_title));
        RecyclerView list = board.findViewById(R.id.lv_download_page);

        // download all, once confirmed, queues the four chapters; the network goes once the first starts,
        // so that one ends and the others wait
        board.findViewById(R.id.rl_download_download_all).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.download_permission_download_all), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs a single queued task, after which every tag must already have its operation. The
        // looper is not idled further, so the transfer callbacks stay queued for the loop below.
        shadowOf(Looper.getMainLooper()).runOneTask();
        for (String tag : TAGS) {
            assertTrue(tag, app().isOperationExist(tag));
        }
        network(-1);

        // the page shows the current download's title and progress on top while it runs
        Set<String> titles = new HashSet<>();
        int progress = 0;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        // Running tasks one by one, rather than idling, lets the loop read the top banner between
        // progress updates. When the looper is empty, the loop only polls the first operation. It
        // leaves once that operation completes, or after 30 seconds.
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                if (app().getOperationFromMap(TAGS[0]).getStatus() == DownloadManager.S_COMPLETE) {
                    break;
                }
                Thread.sleep(10);
                continue;
            }
            looper.runOneTask();
            if (board.findViewById(R.id.ll_download_item_top).getVisibility() == View.VISIBLE) {
                titles.add(text(board.getWindow().getDecorView(), R.id.tv_download_item_top));
                progress = Math.max(progress, ((ProgressBar) board.findViewById(R.id.pb_download_item_top)).getProgress());
            }
        }
        assertTrue(cached("2022_en_1.pdf").isFile());
        assertTrue(titles.toString(), titles.contains("Macao Yearbook 2022 - Overview"));
        assertEquals(100, progress);
        // Three of the four remain listed, so the finished download has left the page's list.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(DownloadManager.client().isIdle());

        // resume all starts the queue again; stop all pauses what waits
        network(ConnectivityManager.TYPE_WIFI);
        // With the queue idle, the first tap restarts it, and the last operation is back to
        // S_INIT. The second tap pauses what waits, and dropping the network keeps the running
        // transfer from finishing.
        board.findViewById(R.id.rl_download_stop_all).performClick();
        assertEquals(DownloadManager.S_INIT, app().getOperationFromMap(TAGS[3]).getStatus());
        board.findViewById(R.id.rl_download_stop_all).performClick();
        network(-1);
        waitFor("the stop", () -> DownloadManager.client().isIdle()
                && app().getOperationFromMap(TAGS[1]).getStatus() != DownloadManager.S_DOWNLOADING);
        // Only the operations from the third on are checked, since the second may have been
        // running when stop all came.
        for (int i = 2; i < TAGS.length; i++) {
            assertEquals(TAGS[i], DownloadManager.S_PAUSED, app().getOperationFromMap(TAGS[i]).getStatus());
        }
        assertFalse(cached("2022_en_3.pdf").exists());
        assertEquals(View.GONE, board.findViewById(R.id.ll_download_item_top).getVisibility());

        // clear queue empties it
        board.findViewById(R.id.rl_download_clear_queue).performClick();
        assertTrue(app().getQueue().isEmpty());
        assertFalse(app().isOperationExist(TAGS[2]));
        assertEquals(0, list.getAdapter().getItemCount());

        board.findViewById(R.id.wrapper_head_bar_left).performClick();
        assertEquals(MainBoard.Category.ID_BOOK_CAT, board.getPresentPage().getId());
    }
}
