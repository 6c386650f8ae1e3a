/*
 * Drives the Fact tab of MainBoard against the stubbed API. Before a sync the tab shows only its
 * placeholder; after one it lists seven rows from its adapter. Roots show a parent arrow, while
 * leaves are indented and alone accept taps. Tapping a leaf switches MainBoard to a Stat page
 * titled after it.
 */
package mo.gov.gcs.yearbook;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import mo.gov.gcs.yearbook.activities.MainBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Fact tab lists the statistics' categories; a leaf opens its Stat page. */
public class FactTest extends AppTest {

    @Test
    public void factListsCategoriesAndOpensALeaf() throws Exception {
        startApi();
        language((byte) 1);
        MainBoard board = mainBoard();
        tab(board, R.id.btn_foot_bar_fact);
        assertEquals(View.VISIBLE, board.findViewById(R.id.rl_fact_placeholder).getVisibility());

        sync();
        // Leaving the tab and coming back after the sync makes the tab load again from the synced
        // data.
        tab(board, R.id.btn_foot_bar_edition);
        tab(board, R.id.btn_foot_bar_fact);
        assertEquals(MainBoard.Category.ID_FACT, board.getPresentPage().getId());
        assertEquals(View.GONE, board.findViewById(R.id.rl_fact_placeholder).getVisibility());
        ListView facts = board.findViewById(R.id.lv_fact);
        ListAdapter adapter = facts.getAdapter();
        assertEquals(7, adapter.getCount());

        View root = adapter.getView(0, null, facts);
        assertEquals("Population", text(root, R.id.tv_fact_item_title));
        assertEquals(View.VISIBLE, root.findViewById(R.id.iv_fact_item_parent).getVisibility());
        View leaf = adapter.getView(3, null, facts);
        assertEquals("Live births", text(leaf, R.id.tv_fact_item_title));
        assertEquals(View.INVISIBLE, leaf.findViewById(R.id.iv_fact_item_parent).getVisibility());
        assertEquals(View.VISIBLE, leaf.findViewById(R.id.tv_fact_item_child).getVisibility());
        // A leaf's arrow is INVISIBLE rather than GONE, so it still takes its space, and its left
        // margin of 155 pixels indents the leaf below its root.
        assertEquals(155, ((LinearLayout.LayoutParams) leaf.findViewById(R.id.iv_fact_item_parent).getLayoutParams()).leftMargin);

        // only the leaves below a root can be tapped
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertFalse(adapter.isEnabled(2));
        assertTrue(adapter.isEnabled(3));
        assertFalse(adapter.isEnabled(4));

        // Row 3 is the enabled leaf checked above, so the Stat page that opens should carry its
        // title.
        openFact(board, 3);
        assertEquals(MainBoard.Category.ID_STAT, board.getPresentPage().getId());
        assertEquals("Live births", text(board.getWindow().getDecorView(), R.id.tv_stat_title));
    }
}
