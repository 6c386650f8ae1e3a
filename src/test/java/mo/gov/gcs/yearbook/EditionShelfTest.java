/*
 * Checks the Edition shelf built from the synced English books. The newest edition is the top
 * item, shown with its cover; older ones follow in rows of covers. Before MainBoard starts, book 3
 * is saved again under another id and an earlier year, which the shelf must leave out. The 2022
 * cover is also placed in the cache, so only the uncached 2021 cover should be requested from the
 * API.
 */
package mo.gov.gcs.yearbook;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import mo.gov.gcs.yearbook.activities.MainBoard;
import mo.gov.gcs.yearbook.helpers.Octopus;
import mo.gov.gcs.yearbook.models.BookXml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The Edition tab's shelf of the current language's editions. */
public class EditionShelfTest extends AppTest {

    @Test
    public void shelfShowsTheEditionsInRangeNewestOnTop() throws Exception {
        startApi();
        language((byte) 1);
        sync();
        // an English edition from before book_year_min_en stays off the shelf
        BookXml old = Octopus.client().findFirstWith(BookXml.class, "id", 3);
        // With a new id, saving adds a row instead of changing book 3, which must still appear on
        // the shelf below.
        old.setId(99);
        old.setTerm(2019);
        old.setXml(old.getXml().replace("2021", "2019"));
        Octopus.client().saveOrUpdate(old);
        // the 2022 cover is in the cache folder
        Files.copy(Path.of("stubs/server/uploads/book/2022_en.png"), cached("2022_en.png").toPath());

        MainBoard board = mainBoard();
        ListView shelf = board.findViewById(R.id.lv_edition);
        ListAdapter adapter = shelf.getAdapter();
        assertEquals(4, adapter.getCount());

        View top = adapter.getView(0, null, shelf);
        assertEquals("Macao Yearbook 2022", text(top, R.id.tv_edition_top_issue_term));
        assertEquals(4, top.findViewById(R.id.rl_edition_top_cover).getTag());
        assertNotNull(((ImageView) top.findViewById(R.id.iv_edition_top_cover)).getDrawable());

        View row = adapter.getView(1, null, shelf);
        assertEquals(3, row.findViewById(R.id.rl_edition_other_cover_left).getTag());
        assertEquals(View.GONE, row.findViewById(R.id.rl_edition_other_cover_middle).getVisibility());

        // the uncached 2021 cover comes from the API
        waitFor("the 2021 cover", () -> apiRequests().contains("GET /uploads/book/2021_en.png"));
        // The 2022 cover was served from the cache, so the log of answered requests never names
        // it.
        assertFalse(apiRequests().contains("GET /uploads/book/2022_en.png"));
    }
}
