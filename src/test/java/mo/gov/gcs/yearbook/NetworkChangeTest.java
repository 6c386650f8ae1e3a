/*
 * Checks how queued chapter downloads react to connectivity broadcasts. With Wi-Fi up, the first
 * two chapters of the newest edition are queued. Once the first is downloading, losing the network
 * pauses the second and shows a toast. A mobile network leaves it paused with no file written, and
 * Wi-Fi again lets it finish into the cache.
 */
package mo.gov.gcs.yearbook;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.helpers.DownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** NetworkInfoReceiver stops the downloads when the network goes and resumes them when it comes back. */
public class NetworkChangeTest extends AppTest {

    @Test
    public void queueStopsWithoutNetworkAndResumesOnWifi() throws Exception {
        MainBoard board = syncedBoard();
        network(ConnectivityManager.TYPE_WIFI);
        openNewestEdition(board);
        chapter(board, 0).findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        // Operations are looked up by a three-part slash key; the two chapters tapped differ only
        // in the last part, 0 and 1.
        await("the first download", () -> app().getOperationFromMap("4/-1/0").getStatus() == DownloadManager.S_DOWNLOADING);
        chapter(board, 1).findViewById(R.id.ll_book_cat_parent_progress_container).performClick();
        DownloadManager.Operation queued = app().getOperationFromMap("4/-1/1");

        networkChanges(-1);
        assertEquals(app().getString(R.string.download_permission_none), ShadowToast.getTextOfLatestToast());
        assertEquals(DownloadManager.S_PAUSED, queued.getStatus());

        // a mobile network the user has not allowed resumes nothing
        networkChanges(ConnectivityManager.TYPE_MOBILE);
        assertEquals(DownloadManager.S_PAUSED, queued.getStatus());
        assertFalse(cached("2022_en_2.pdf").exists());

        networkChanges(ConnectivityManager.TYPE_WIFI);
        waitFor("the resumed download", () -> queued.getStatus() == DownloadManager.S_COMPLETE);
        assertTrue(cached("2022_en_2.pdf").isFile());
    }

    /**
     * Sets the network type, sends the connectivity broadcast and idles the main looper, so the
     * receiver has run before any status is read. The test passes -1 as its no-network case.
     */
    private static void networkChanges(int type) {
        network(type);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
