/*
 * Works the Event tab of a synced board through its month and year wheels, its font buttons, the
 * share dialog and the three languages. Event 2 first loses its English title, so the list also
 * shows how a row without one is bound over a recycled row. Each check builds its item again with
 * getView, so it sees the adapter's current data and font size rather than a stale view.
 */
package mo.gov.gcs.yearbook;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.Event;

import static org.junit.Assert.assertEquals;

/** The Event tab: the wheels pick a month of events, dated per language; font buttons; an event's share. */
public class EventTest extends AppTest {

    @Test
    public void wheelsPickTheMonthOfEvents() throws Exception {
        MainBoard board = syncedBoard();
        Event untitled = Octopus.client().findFirstWith(Event.class, "id", 2);
        untitled.setTitleEn("");
        Octopus.client().saveOrUpdate(untitled);
        tab(board, R.id.btn_foot_bar_event);
        ListView events = board.findViewById(R.id.lv_event);
        assertEquals(2, events.getAdapter().getCount());
        assertEquals("January 5", text(item(events, 0), R.id.tv_event_item_date));
        // the row of an event without an English title, recycled from another's, keeps nothing of it
        View row = events.getAdapter().getView(1, item(events, 0), events);
        assertEquals("", text(row, R.id.tv_event_item_date));
        assertEquals(0, ((FrameLayout) row.findViewById(R.id.fl_event_item_content)).getChildCount());

        spin(board, R.id.aw_event_month, 1);
        assertEquals(1, events.getAdapter().getCount());
        assertEquals("February 14", text(item(events, 0), R.id.tv_event_item_date));
        assertEquals(View.GONE, board.findViewById(R.id.rl_event_placeholder).getVisibility());

        // the font grows by at most five steps
        float size = content(item(events, 0)).getTextSize();
        // Six taps against a limit of five. Since the size ends 10 above the start, the sixth tap
        // changes nothing. One tap on the smaller button then takes the size down to 8 above.
        for (int i = 0; i < 6; i++) {
            board.findViewById(R.id.rl_event_font_large).performClick();
        }
        assertEquals(size + 10, content(item(events, 0)).getTextSize(), 0.01);
        board.findViewById(R.id.rl_event_font_small).performClick();
        assertEquals(size + 8, content(item(events, 0)).getTextSize(), 0.01);

        // an event's share button fills the event-share template
        item(events, 0).findViewById(R.id.rl_event_item_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_item_email).performClick();
        Intent mail = nextStarted(board).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("2022 February 14: The Lantern Festival is celebrated\n\nhttps://yearbook.example/en/share/event?event=2022-02-14&v=1",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Macao Yearbook - 2022 February 14", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // the other languages' dates, the month kept
        language((byte) 2);
        tab(board, R.id.btn_foot_bar_edition);
        tab(board, R.id.btn_foot_bar_event);
        events = board.findViewById(R.id.lv_event);
        assertEquals("Fevereiro 14", text(item(events, 0), R.id.tv_event_item_date));
        language((byte) 3);
        tab(board, R.id.btn_foot_bar_edition);
        tab(board, R.id.btn_foot_bar_event);
        events = board.findViewById(R.id.lv_event);
        assertEquals("2月14日", text(item(events, 0), R.id.tv_event_item_date));

        // a month without events, and a year before them
        spin(board, R.id.aw_event_month, 2);
        assertEquals(0, events.getAdapter().getCount());
        assertEquals(View.VISIBLE, board.findViewById(R.id.rl_event_placeholder).getVisibility());
        spin(board, R.id.aw_event_month, -2);
        spin(board, R.id.aw_event_year, 1);
        assertEquals(View.VISIBLE, board.findViewById(R.id.rl_event_placeholder).getVisibility());
    }

    /**
     * Builds a fresh view on each call, with no convertView, so each assertion reads the adapter's
     * current binding.
     */
    private static View item(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    private static TextView content(View item) {
        return (TextView) ((FrameLayout) item.findViewById(R.id.fl_event_item_content)).getChildAt(0);
    }
}
