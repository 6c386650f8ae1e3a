/*
 * Drives a chapter button's network check through three states set on the shadow
 * ConnectivityManager: no network, mobile, then mobile with the user's consent. The first two taps
 * must show the matching dialog and register no download operation. Agreeing in the mobile dialog
 * starts the download and keeps the consent.
 */
package mo.gov.gcs.yearbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;

import com.telnoro.progressbutton.ProgressButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import mo.gov.gcs.yearbook.activities.MainBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A chapter's download without a network, and on a mobile network only once the user agrees. */
public class ChapterNetworkTest extends AppTest {

    @Test
    public void downloadAsksOnMobileAndRefusesWithoutNetwork() throws Exception {
        MainBoard board = syncedBoard();
        openNewestEdition(board);
        View overview = chapter(board, 0);
        View button = overview.findViewById(R.id.ll_book_cat_parent_progress_container);

        // With no active network the tap only warns. The null lookup shows that no operation was
        // registered under the chapter's tag.
        network(-1);
        button.performClick();
        AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.download_permission_none), shadowOf(noNetwork).getMessage().toString());
        assertNull(app().getOperationFromMap("4/-1/0"));
        noNetwork.dismiss();

        network(ConnectivityManager.TYPE_MOBILE);
        button.performClick();
        AlertDialog mobile = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.download_permission_3g), shadowOf(mobile).getMessage().toString());
        assertNull(app().getOperationFromMap("4/-1/0"));

        // Agreeing both starts the download and sets the app-wide 3G permission, which is checked
        // once the chapter's button turns checked.
        mobile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the download", ((ProgressButton) overview.findViewById(R.id.pb_book_cat_parent_progress))::isChecked);
        assertTrue(cached("2022_en_1.pdf").isFile());
        assertTrue(app().getAllow3G());
    }
}
