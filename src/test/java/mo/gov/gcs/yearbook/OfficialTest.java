/*
 * Drives the Official tab, whose web view shows HTML picked by a year wheel and three category
 * buttons. The shown helper reads the HTML last loaded into that view, so each check sees the
 * newest page. The test covers switching category and year, and switching the app to Chinese with
 * i18n 3. It also covers the font-size limits and a year with no Legislative Assembly page, where
 * the placeholder shows.
 */
package mo.gov.gcs.yearbook;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;

import mo.gov.gcs.yearbook.activities.MainBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Official tab: the year wheel and the PO, EC and TTLA buttons pick the page shown; font buttons. */
public class OfficialTest extends AppTest {

    @Test
    public void yearAndCategoryPickTheOfficials() throws Exception {
        MainBoard board = syncedBoard();
        tab(board, R.id.btn_foot_bar_official);
        WebView page = board.findViewById(R.id.wv_official_content);
        assertTrue(shown(page).contains("Principal Officials 2023"));

        board.findViewById(R.id.rb_official_ec).performClick();
        assertTrue(shown(page).contains("Executive Council 2023"));
        board.findViewById(R.id.rb_official_ttla).performClick();
        assertTrue(shown(page).contains("Legislative Assembly 2023"));

        // One step moves the wheel from the newest year to the one before it.
        spin(board, R.id.aw_official_year, 1);
        assertTrue(shown(page).contains("Legislative Assembly 2022"));
        assertEquals(View.GONE, board.findViewById(R.id.rl_official_placeholder).getVisibility());

        // Only the stored language changes here; the PO tap that follows is what loads the page in
        // Chinese.
        language((byte) 3);
        board.findViewById(R.id.rb_official_po).performClick();
        assertTrue(shown(page).contains("2022年主要官員"));

        // the font grows by at most five steps
        int size = page.getSettings().getDefaultFontSize();
        for (int i = 0; i < 6; i++) {
            board.findViewById(R.id.rl_official_font_large).performClick();
        }
        // Each step adds 2 to the default font size and five steps are the cap. So six taps up
        // give size + 10, and one tap down gives size + 8.
        assertEquals(size + 10, page.getSettings().getDefaultFontSize());
        board.findViewById(R.id.rl_official_font_small).performClick();
        assertEquals(size + 8, page.getSettings().getDefaultFontSize());

        // a year without the Legislative Assembly's page
        board.findViewById(R.id.rb_official_ttla).performClick();
        // A further step back reaches a year that has no page for the chosen category.
        spin(board, R.id.aw_official_year, 1);
        assertEquals(View.VISIBLE, board.findViewById(R.id.rl_official_placeholder).getVisibility());
        board.findViewById(R.id.rb_official_po).performClick();
        assertTrue(shown(page).contains("2021年主要官員"));
        assertEquals(View.GONE, board.findViewById(R.id.rl_official_placeholder).getVisibility());
        // its button, too, shows the placeholder and not the page before
        board.findViewById(R.id.rb_official_ttla).performClick();
        assertEquals(View.VISIBLE, board.findViewById(R.id.rl_official_placeholder).getVisibility());
        assertFalse(shown(page).contains("2021年主要官員"));
    }

    /**
     * Returns the data of the last loadDataWithBaseURL call that Robolectric recorded for the
     * view; pages loaded by any other call are not seen.
     */
    private static String shown(WebView page) {
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }
}
