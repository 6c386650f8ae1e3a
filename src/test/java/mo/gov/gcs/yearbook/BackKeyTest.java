/*
 * Walks MainBoard's pages back with the back key: from the download page to the chapters, then to
 * the shelf, then from a page opened on the Fact tab back to the Fact list, and finally out of the
 * activity. Each step checks the present page's id once the main looper has run.
 */
package mo.gov.gcs.yearbook;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import mo.gov.gcs.yearbook.activities.MainBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The back key on MainBoard: a book's chapters, its download page and a Stat page go back; else the app closes. */
public class BackKeyTest extends AppTest {

    @Test
    public void backKeyGoesUpThenCloses() throws Exception {
        MainBoard board = syncedBoard();

        openNewestEdition(board);
        board.findViewById(R.id.btn_boot_cat_download_management).performClick();
        ShadowLooper.idleMainLooper();
        back(board);
        assertEquals(MainBoard.Category.ID_BOOK_CAT, board.getPresentPage().getId());
        back(board);
        assertEquals(MainBoard.Category.ID_EDITION, board.getPresentPage().getId());

        tab(board, R.id.btn_foot_bar_fact);
        openFact(board, 3);
        back(board);
        assertEquals(MainBoard.Category.ID_FACT, board.getPresentPage().getId());
        assertFalse(board.isFinishing());

        back(board);
        assertTrue(board.isFinishing());
    }

    /**
     * Sends only the key-down event. Idling the main looper afterwards lets any page change it
     * posts finish before the next assertion.
     */
    private static void back(MainBoard board) {
        board.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }
}
