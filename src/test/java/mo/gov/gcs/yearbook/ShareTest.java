/*
 * Opens the share dialog from the Stat page of the fourth Fact row and checks its items. Items for
 * apps that are not installed raise an alert naming the missing app. E-mail starts a chooser that
 * wraps a send-to intent. That intent's text holds the stat's category path, its title and the
 * share link. After the manifest metadata is cleared from the app's package info, the moments item
 * again reports its app missing.
 */
package mo.gov.gcs.yearbook;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import mo.gov.gcs.yearbook.activities.MainBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The share page, from a Stat page: apps that are missing say so; e-mail sends the filled template and link. */
public class ShareTest extends AppTest {

    @Test
    public void sharePageOffersItsItemsAndMailsTheStat() throws Exception {
        MainBoard board = syncedBoard();
        tab(board, R.id.btn_foot_bar_fact);
        openFact(board, 3);

        board.findViewById(R.id.rl_stat_share).performClick();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());

        // Neither app is installed in the Robolectric package manager, so both items end in the
        // not-installed alert.
        page.findViewById(R.id.ll_item_facebook).performClick();
        assertEquals("Facebook is not installed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        page.findViewById(R.id.ll_item_weixin_friends).performClick();
        assertEquals("WeChat Moments is not installed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        page.findViewById(R.id.ll_item_email).performClick();
        // The mail goes through a chooser, so the send-to intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = nextStarted(board);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Population - Births and deaths: Live births\n\nhttps://yearbook.example/en/share/stat?stat=population21",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // an app whose manifest has no WeChat id offers WeChat as missing
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = null;
        board.findViewById(R.id.rl_stat_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_item_weixin_friends).performClick();
        assertEquals("WeChat Moments is not installed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
