/*
 * Walks a Stat page through the UI on one synced MainBoard: the fact tab, an entry opened by its
 * position, the head bar title, the stat title and unit, and the bars of the chart, then back to
 * the fact page and into a second entry. The steps share the board, so each one depends on the
 * navigation before it.
 */
package mo.gov.gcs.yearbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import mo.gov.gcs.yearbook.activities.MainBoard;

import static org.junit.Assert.assertEquals;

/** A Stat page: its parent's name on top, a bar a term within the year range, its unit; back to Fact. */
public class StatTest extends AppTest {

    @Test
    public void statShowsABarATermWithItsUnit() throws Exception {
        MainBoard board = syncedBoard();
        tab(board, R.id.btn_foot_bar_fact);
        openFact(board, 3);
        View page = board.getWindow().getDecorView();

        assertEquals("Population", text(page, R.id.tv_head_bar_title));
        assertEquals("Live births", text(page, R.id.tv_stat_title));
        assertEquals("Unit: persons", text(page, R.id.tv_stat_unit));
        // The bars sit in the chart layout's first child, with one child for each term.
        ViewGroup chart = (ViewGroup) ((LinearLayout) board.findViewById(R.id.ll_stat_chart)).getChildAt(0);
        assertEquals(3, chart.getChildCount());
        String[] terms = {"2021", "2022", "2023"}, values = {"4,934", "3,712", "3,407"};
        for (int i = 0; i < terms.length; i++) {
            ViewGroup bar = (ViewGroup) chart.getChildAt(i);
            assertEquals(values[i], ((TextView) bar.getChildAt(0)).getText().toString());
            // A bar holds its value in its first child and its term in its last, so the term is
            // read at getChildCount() - 1.
            assertEquals(terms[i], ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());
        }

        board.findViewById(R.id.wrapper_head_bar_left).performClick();
        assertEquals(MainBoard.Category.ID_FACT, board.getPresentPage().getId());
        // Runs the work posted by the back step before the next entry is opened on the same board.
        ShadowLooper.idleMainLooper();

        // a unit of "/" leaves the unit line empty
        openFact(board, 6);
        assertEquals("Economy", text(page, R.id.tv_head_bar_title));
        assertEquals("", text(page, R.id.tv_stat_unit));
    }
}
