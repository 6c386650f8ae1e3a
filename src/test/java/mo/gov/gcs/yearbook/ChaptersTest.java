/*
 * Opens the newest edition from a board synced in English and checks its chapter list. It checks
 * the head bar title and the three groups, a chapter with no parts, and one whose two parts appear
 * once it is expanded. The head bar's left button then returns to the shelf.
 */
package mo.gov.gcs.yearbook;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;

import mo.gov.gcs.yearbook.activities.MainBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A cover opens the edition's chapters; back returns to the shelf. */
public class ChaptersTest extends AppTest {

    @Test
    public void coverOpensChaptersAndAPartExpands() throws Exception {
        MainBoard board = syncedBoard();
        openNewestEdition(board);

        assertEquals(MainBoard.Category.ID_BOOK_CAT, board.getPresentPage().getId());
        assertEquals("Macao Yearbook 2022", text(board.getWindow().getDecorView(), R.id.tv_head_bar_title));
        ExpandableListView chapters = board.findViewById(R.id.elv_book_cat);
        ExpandableListAdapter adapter = chapters.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Overview", text(chapter(board, 0), R.id.tv_book_cat_parent_title));
        assertEquals("Government and Administration", text(chapter(board, 2), R.id.tv_book_cat_parent_title));
        // Overview has no parts, unlike the third chapter, which is tapped below.
        assertEquals(0, adapter.getChildrenCount(0));

        // With no group expanded, flat position 2 is the third group, so the click expands it.
        chapters.performItemClick(chapter(board, 2), 2, 0);
        assertTrue(chapters.isGroupExpanded(2));
        assertEquals(2, adapter.getChildrenCount(2));
        assertEquals("The Legislature", text(adapter.getChildView(2, 1, true, null, chapters), R.id.tv_book_cat_child_title));

        board.findViewById(R.id.wrapper_head_bar_left).performClick();
        assertEquals(MainBoard.Category.ID_EDITION, board.getPresentPage().getId());
    }
}
